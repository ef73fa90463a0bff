/*
 * Demographic record whose eight string fields start as "N/A" and are written under keys of the
 * same names, plus an "other" array built from otherItems.
 */
package com.garrotor.advert.payload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class DemographicsItem extends DataItem {
    String age = "N/A";
    String ageRange = "N/A";
    String gender = "N/A";
    String income = "N/A";
    String incomeRange = "N/A";
    String ethnicity = "N/A";
    String education = "N/A";
    String maritalStatus = "N/A";

    ArrayList<KeyValuePair> otherItems = new ArrayList<>();

    DemographicsItem(String sessionId) {
        super(sessionId);
    }

    @Override
    JSONObject toJsonFields() throws Exception {
        JSONObject obj = new JSONObject();

        obj.put("age", age);
        obj.put("ageRange", ageRange);
        obj.put("gender", gender);
        obj.put("income", income);
        obj.put("incomeRange", incomeRange);
        obj.put("ethnicity", ethnicity);
        obj.put("education", education);
        obj.put("maritalStatus", maritalStatus);

        // The "other" key is always written. With no items, or a null list, it holds an empty
        // array, so readers never find it missing.
        JSONArray otherArray = new JSONArray();
        if (otherItems != null) {
            for (KeyValuePair pair : otherItems) {
                otherArray.put(pair.toJson());
            }
        }

        obj.put("other", otherArray);
        return obj;
    }
}
