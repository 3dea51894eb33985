/*
 * Empty abstract base class that DataKeys extends; it declares no members.
 */
package com.dalrivia.snap_share_qr.a;

public abstract class ConstantsBase {

}
