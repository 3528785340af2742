package app.common.util;

/** Twin of app.core.util.DateHelper. */
public class DateHelper extends app.core.util.DateHelper {
}
