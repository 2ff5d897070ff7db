/*
 * Plain holder for the profile that the options screen reads and writes. No setter checks its
 * input, and weight and height stay as the typed text, so their meaning depends on
 * measurementSystem. confirmedPassword has a setter and no getter, so it can be set for comparison
 * at input but not read back through this class.
 */
package com.soldaria.yogacom.pro.beans;

/**
 * Profile of the logged user, kept in the single options row. Weight and height are text in the
 * user's own units; measurementSystem 1 means metric (kg, cm), any other value imperial (lb,
 * feet'inches). gender is an index into R.array.genders.
 */
public class User {

    private String name;
    private String email;
    /**
     * Returned by its getter, unlike confirmedPassword.
     */
    private String password;
    /**
     * Only compared on input; it is not stored.
     */
    private String confirmedPassword;
    /**
     * Whole years; no range is enforced.
     */
    private int age;
    /**
     * "70" means 70 kg when measurementSystem is 1 and 70 lb otherwise. Height works the same way:
     * cm in metric, or a value such as 5'9 in imperial.
     */
    private String weight;
    private String height;
    /**
     * Only the value 1 selects metric; 0 or any other number means imperial.
     */
    private int measurementSystem;
    /**
     * Used as an array index, so it must lie within R.array.genders. The default 0 picks the first
     * entry.
     */
    private int gender;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConfirmedPassword(String confirmedPassword) {
        this.confirmedPassword = confirmedPassword;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public int getMeasurementSystem() {
        return measurementSystem;
    }

    public void setMeasurementSystem(int measurementSystem) {
        this.measurementSystem = measurementSystem;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
