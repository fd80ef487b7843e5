package com.obrorex.app.omiStudio;

import com.obrorex.BasicResultCodes;

/**
 * Result codes of the app. The implementing classes use the shared codes of BasicResultCodes;
 * codes of a single service are declared in that service's class.
 */
public interface ResultCodes extends BasicResultCodes {
}
