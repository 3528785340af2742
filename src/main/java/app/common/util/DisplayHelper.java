package app.common.util;

import app.core.util.DisplayUtils;

/** Twin of app.core.util.DisplayUtils. */
public class DisplayHelper extends DisplayUtils {
}
