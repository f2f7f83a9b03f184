/*
 * Contract for objects that report a type string and a value string. DROTR_TYPE is a shared type
 * constant.
 */
package com.jalranex.droidtranslator.model;

public interface CommunicationModel {

    String DROTR_TYPE = "drotr";

    String getType();

    String getValue();

}
