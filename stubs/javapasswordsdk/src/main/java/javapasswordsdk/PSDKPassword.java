// Stand-in for the password SDK's answer: the secret's content and the attributes of its object.
package javapasswordsdk;

import java.util.Map;

public class PSDKPassword {

    private final String content;

    private final Map<String, String> attributes;

    PSDKPassword(String content, Map<String, String> attributes) {
        this.content = content;
        this.attributes = attributes;
    }

    public String getContent() {
        return content;
    }

    /**
     * The attribute's value, or null when the object has no such attribute.
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
