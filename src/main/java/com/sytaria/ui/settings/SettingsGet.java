/*
 * Holds one notification setting's master name, display name, phone and email as public strings,
 * all set by the constructor.
 */
package com.sytaria.ui.settings;

public class SettingsGet {

        public String masterName = "";
        public String displayName = "";
        public String phone = "";
        public String email = "";

        public SettingsGet(String masterName, String displayName, String phone, String email) {
            super();
            this.masterName = masterName;
            this.displayName = displayName;
            this.phone = phone;
            this.email = email;
        }



}
