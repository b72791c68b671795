package com.midato.unity.deviceinfo;

class UserInformation {
    //TODO Get user info (Eye Color, Gender, Age Group)

    public UserInformation() {
    }
}
