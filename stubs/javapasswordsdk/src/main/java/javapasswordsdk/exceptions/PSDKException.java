// Stand-in for the password SDK's exception: a request the vault refuses or can't answer.
package javapasswordsdk.exceptions;

public class PSDKException extends Exception {

    public PSDKException(String message) {
        super(message);
    }
}
