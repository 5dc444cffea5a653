/*
 * Turns a map of Cyberark request properties into a password SDK request and returns the password
 * content it retrieves. The constructor uses reflection to collect the request class's public
 * single-argument void setters, keyed by lower-cased property name. execute finds and invokes the
 * matching setter for each map entry, then polls the SDK until the password is no longer
 * mid-change. Unknown properties, failing setters, SDK errors and interruption all end in
 * CredentialsResolveException, and messages built from exception text have Object, Safe and Folder
 * values masked.
 */
package cloud.belvitro.cyberark.service;

import cloud.belvitro.cyberark.exception.CredentialsResolveException;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javapasswordsdk.PSDKPassword;
import javapasswordsdk.PSDKPasswordRequest;
import javapasswordsdk.PasswordSDK;
import javapasswordsdk.exceptions.PSDKException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyberarkSecretResolverExecutor {

    private static final Logger log = LoggerFactory.getLogger(CyberarkSecretResolverExecutor.class);

    /** Single-argument setter methods of cyberark's sdk PSDKPasswordRequest class, keyed by lower-cased property name.*/
    @VisibleForTesting
    protected Map<String, Method> passwordRequestStringSetters;


    private static final String SETTER_PREFIX = "set";

    /**
     * These names are matched case-sensitively by hideSensitiveCredentials, and each matched value
     * is replaced with an asterisk.
     */
    private String[] sensitiveProperties = { "Object", "Safe", "Folder" };

    public CyberarkSecretResolverExecutor(){

        // Collectors.toMap throws IllegalStateException on duplicate keys, so construction fails
        // if two qualifying setters lower-case to the same name.
        this.passwordRequestStringSetters = Stream.of(PSDKPasswordRequest.class.getMethods())
                                                  .filter(CyberarkSecretResolverExecutor::isStringSetter)
                                                  .collect(Collectors.toMap(CyberarkSecretResolverExecutor::extractArgumentNameFromMethod,
                                                                            m -> m));
    }

    /**
     * Properties are applied in the map's iteration order, and the first unknown name or failing
     * setter aborts before any SDK call.
     */
    protected String execute(Map<String, String> cyberarkProperties){
        String cyberarkPropertiesToString = cyberarkProperties.toString();
        try {
            PSDKPasswordRequest passRequest = new PSDKPasswordRequest();
            PSDKPassword password = null;

            cyberarkProperties.forEach((propertyName, value) -> applySettersToRequest(passRequest, propertyName, value));
            // This is applied after the map's properties, so it overrides them; the loop below
            // waits out a password that is mid-change instead.
            passRequest.setFailRequestOnPasswordChange(false);

            log.info("Retrieving cyberark-sdk value");

            boolean passRetrieved = false;
            // The wait between polls is in milliseconds, and there is no retry limit. The loop
            // ends only when the attribute is not "true", or when an SDK error or an interrupt
            // stops it.
            int retryIntervals = 3000;
            while (!passRetrieved) {
                password = PasswordSDK.getPassword(passRequest);
                // Only the exact string "true" causes a wait; any other value counts as retrieved.
                if (password.getAttribute("PasswordChangeInProcess").equals("true")) {
                    try {
                        Thread.sleep(retryIntervals);
                    }
                    catch (InterruptedException e) {
                        // Restoring the interrupt flag lets code higher up the stack still see the
                        // interruption after this exception is thrown.
                        Thread.currentThread().interrupt();
                        CredentialsResolveException credentialsResolveException = new CredentialsResolveException(
                            String.format("Thread was interrupted while retrieving password from Cyberark.\nReason: %s",
                                          hideSensitiveCredentials(e.getMessage())
                            )
                        );
                        log.error(credentialsResolveException.getMessage());

                        log.debug("Cyberark properties: \"{}\".", cyberarkPropertiesToString);

                        throw credentialsResolveException;
                    }
                }
                else passRetrieved = true;
            }

            // Only the request properties are logged here, not the password content.
            log.debug("Successfully retrieved Cyberark-sdk value \"{}\"",
                      cyberarkPropertiesToString);

            return password.getContent();

        }
        catch (PSDKException ex) {

            // SDK failures are rethrown without the original exception attached as the cause, and
            // sensitive values are masked in the message.
            CredentialsResolveException credentialsResolveException = new CredentialsResolveException(
                String.format("Can't retrieve password from Cyberark.\nReason: %s",
                              hideSensitiveCredentials(ex.getMessage())
                )
            );

            log.error(credentialsResolveException.getMessage());
            log.debug("Cyberark properties: \"{}\".", cyberarkPropertiesToString);

            throw credentialsResolveException;
        }

    }


    /**
     * Checks only the parameter count and not the parameter type, so non-String setters are
     * included too. A plain method named "set" is rejected by the length check.
     */
    @VisibleForTesting
    protected static boolean isStringSetter(Method method){
        return Modifier.isPublic(method.getModifiers()) &&
               !Modifier.isStatic(method.getModifiers()) &&
               method.getName().startsWith(SETTER_PREFIX) &&
               method.getName().length() > SETTER_PREFIX.length() &&
               void.class.equals(method.getReturnType()) &&
               method.getParameterCount() == 1;
    }



    /**
     * Strips the set prefix and lower-cases the rest, so setSafe becomes "safe", which matches the
     * lower-cased lookup in applySettersToRequest.
     */
    @VisibleForTesting
    protected static String extractArgumentNameFromMethod(Method method){
        return method.getName().substring(SETTER_PREFIX.length()).toLowerCase();
    }


    @VisibleForTesting
    protected void applySettersToRequest(PSDKPasswordRequest passwordRequest,
                                         String propertyName,
                                         String propertyValue){
        // Lower-casing makes property names case-insensitive: "Safe", "SAFE" and "safe" all find
        // setSafe.
        String methodNameLower = propertyName.toLowerCase();
        Method method = passwordRequestStringSetters.get(methodNameLower);
        if (method == null) {

            log.error(
                "Can't set resolved arguments from Cyberark property \"{}\": setter for property \"{}\" not found",
                propertyName,
                methodNameLower
            );

            throw new CredentialsResolveException(
                String.format(
                    "Can't set resolved arguments from Cyberark property \"%s\": setter for property \"%s\" not found",
                    propertyName,
                    methodNameLower
                )
            );
        } else {
            // Any invocation error is wrapped with its cause kept. This includes a String value
            // given to a setter whose parameter is another type, which makes invoke throw
            // IllegalArgumentException.
            try {
                method.invoke(passwordRequest, propertyValue);
            } catch (Exception e) {
                log.error(
                    "Can't set resolved arguments from Cyberark property \"{}\": setter [{}] can't be invoked.\n Reason: {}",
                    propertyName,
                    method,
                    e.getMessage()
                );

                throw new CredentialsResolveException(
                    String.format(
                        "Can't set resolved arguments from Cyberark property \"%s\": setter [%s] can't be invoked.\n Reason: %s",
                        propertyName,
                        method,
                        e.getMessage()
                    ),
                    e
                );
            }
        }
    }


    private String hideSensitiveCredentials(String string) {
        for (int i = 0; i < sensitiveProperties.length; i++){
            // Replaces everything after "Name=" up to the next ";" or "]". For example,
            // "Safe=Prod;Object=Db]" becomes "Safe=Prod;Object=*]" after the Object pass and
            // "Safe=*;Object=*]" after the Safe pass.
            string = string.replaceAll(sensitiveProperties[i] + "=([^;\\]])*", sensitiveProperties[i] + "=*");
        }
        return string;
    }

}
