echo "first=$1 second=$2"
exit 3
