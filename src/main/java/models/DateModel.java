/*
 * Plain holder for one member's profile, with a public getter and setter for every field. The
 * public no-argument constructor lets toObject create the object and then fill each property by
 * name.
 */
package models;

import java.util.Date;

/**
 * A member's profile as stored in the Users collection, read with toObject(DateModel.class).
 * Property names are the document's field names.
 */
public class DateModel {

    /**
     * Property names come from the accessor names (getUser_id gives user_id), so renaming a
     * field's accessors changes which stored field it reads.
     */
    private String user_id;
    private String name;
    /**
     * Kept as text, so comparing or sorting ages is by characters: "9" sorts after "25".
     */
    private String age;
    private String reg_phonenumber;
    private String phonenumber;
    private String seek;
    private String interests;
    private String about_u;
    private String district;
    private String country;
    private String location;
    private String image_url;
    private String image_thumb;
    /**
     * Read as java.util.Date; this and any other property stays null when the stored document
     * lacks that field.
     */
    private Date last_login;
    private Date timestamp;

    /**
     * Needed by toObject, which creates the object first and then calls the setters.
     */
    public DateModel() {
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getReg_phonenumber() {
        return reg_phonenumber;
    }

    public void setReg_phonenumber(String reg_phonenumber) {
        this.reg_phonenumber = reg_phonenumber;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getSeek() {
        return seek;
    }

    public void setSeek(String seek) {
        this.seek = seek;
    }

    public String getInterests() {
        return interests;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    public String getAbout_u() {
        return about_u;
    }

    public void setAbout_u(String about_u) {
        this.about_u = about_u;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getImage_thumb() {
        return image_thumb;
    }

    public void setImage_thumb(String image_thumb) {
        this.image_thumb = image_thumb;
    }

    public Date getLast_login() {
        return last_login;
    }

    public void setLast_login(Date last_login) {
        this.last_login = last_login;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
