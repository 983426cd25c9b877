package com.zalvovo.alertable.api.model;

/**
 * The criteria lists (one per language) are JSON arrays of AlertCriteria.
 */
public class AlertCriteriaResponse {

    /** When an issuer sends alerts of one event code; criteria is Markdown. */
    public static class AlertCriteria {
        public String code;
        public String author;
        public String name;
        public String source;
        public String criteria;

        public boolean matches(String eventCode, String alertAuthor) {
            return code.equalsIgnoreCase(eventCode) && author.equalsIgnoreCase(alertAuthor);
        }
    }
}
