/*
 * Declares no methods; a type implements it only to carry this type.
 */
package com.jalranex.droidtranslator.contract;

public interface Marker {

}
