package com.talmetix.dictsdk;

/**
 * Constants to transfer search data to the Dictionary application and to receive descriptions from the Dictionary application
 */
class DictConstants {
    static boolean installed = false; //Dictionary application status
    static boolean logEnabled = true;
    static String version;

    static String dictPackage = "com.talmetix.inkbook.inbookdictionary";
    static String searchAction = "com.talmetix.dict_search";
    static String resultAction = "com.talmetix.dict_result";
    static String updateAction = "com.talmetix.need_update";

    static String notFoundMessage = "Item not found";
    static String noDumpsMessage = "No installed dumps";
    static String nullDataMessage = "Some data is null";
    static String noIntentDataMessage = "No data in intent";
}
