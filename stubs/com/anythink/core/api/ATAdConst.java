// Stand-in for the mediation SDK (not served by any registry): the constants that the adapters use.
package com.anythink.core.api;

public class ATAdConst {

    public enum CURRENCY {
        USD, RMB, RMB_CENT
    }
}
