// Stand-in for the mediation SDK (not served by any registry): the type of an ad handed to the host.
package com.anythink.core.api;

public abstract class BaseAd {
}
