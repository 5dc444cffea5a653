head -c 200000 /dev/zero | tr '\0' x
head -c 200000 /dev/zero >&2
