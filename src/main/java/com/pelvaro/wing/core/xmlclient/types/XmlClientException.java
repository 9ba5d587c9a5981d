/*
 * Base for the client's checked errors, where each carries an error id, an argument array and an
 * optional request-class name used in logs. Constructors that take no message build one from the
 * id followed by the arguments in parentheses, and subclasses implement logException to format a
 * localized log entry.
 */
package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.util.LocalizableString;

public abstract class XmlClientException extends Exception {
    private String errorId;
    private Object[] errorArgs;
    private String requestClass;

    protected XmlClientException(String errorId) {
        this(errorId, new Object[0]);
    }

    protected XmlClientException(String errorId, Object[] errorArgs)
    {
        this(errorId, buildMessage(errorId, errorArgs), errorArgs);
    }

    /**
     * Subclasses that build a human-friendly message other than the default can
     * use this constructor and build it themselves.
     */
    protected XmlClientException(String errorId, String msg, Object[] errorArgs) {
        super(msg);
        this.errorId = errorId;
        // Copies the array so that later writes to the caller's array do not change the stored
        // arguments, though the elements themselves are shared.
        this.errorArgs = errorArgs.clone();
    }

    public Object[] getErrorArguments() {
        return errorArgs;
    }

    public boolean isEqual(String errorId) {
        return this.errorId.equals(errorId);
    }

    public String getErrorId() {
        return errorId;
    }

    /**
     * The request name - used for logging
     */
    public void setRequestClass(String requestClass) {
        this.requestClass = requestClass;
    }

    public String getRequestClass() {
        return requestClass;
    }

    /**
     * Passes a null request type, which both shown subclasses replace with an empty
     * LocalizableString.
     */
    public void logException(Object creatorObj, StaticEnvironmentAdaptor adaptor) {
        logException(creatorObj, null, adaptor);
    }


    public abstract void logException(Object creatorObj, LocalizableString requestType, StaticEnvironmentAdaptor adaptor);

    /**
     * Id UnknownHost with args {"h", 80} gives "UnknownHost(h,80)", and a null or empty array
     * gives just "UnknownHost".
     */
    private static String buildMessage(String errorId, Object[] errorArgs) {
        StringBuffer msg = new StringBuffer();
        msg.append(errorId);
        if (errorArgs != null && errorArgs.length > 0) {
            msg.append("(");
            for (int i = 0; i < errorArgs.length; i++) {
                if (i > 0) {
                    msg.append(",");
                }
                msg.append(errorArgs[i]);
            }
            msg.append(")");
        }
        return msg.toString();
    }
}
