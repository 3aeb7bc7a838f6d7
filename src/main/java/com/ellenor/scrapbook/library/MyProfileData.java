/*
 * Holds ten profile strings, fixed once by the constructor and read back through one getter each;
 * nothing here checks, converts or changes them.
 */
package com.ellenor.scrapbook.library;

/**
 * The profile fields ProfileActivity saves, sent with update_wintu_my_profile and written to the
 * local login row.
 */
public class MyProfileData {
	private String uid;
	private String password;
	private String name;
	private String publicEmail;
	private String phoneNumber;
	private String webAddress;
	private String gender;
	private String birthDate;
	private String occupation;
	private String aboutMe;

	/**
	 * Arguments are stored exactly as given, with no null or empty check. Since all ten are plain
	 * strings, swapping two of them (say gender and birthDate) still compiles, so callers must
	 * keep this parameter order.
	 */
	public MyProfileData(String uid, String password, String name, String publicEmail,
						 String phoneNumber, String webAddress, String gender, String birthDate,
						 String occupation, String aboutMe) {
		this.uid = uid;
		this.password = password;
		this.name = name;
		this.publicEmail = publicEmail;
		this.phoneNumber = phoneNumber;
		this.webAddress = webAddress;
		this.gender = gender;
		this.birthDate = birthDate;
		this.occupation = occupation;
		this.aboutMe = aboutMe;
	}

	public String getUid() {
		return uid;
	}

	public String getPassword() {
		return password;
	}

	public String getName() {
		return name;
	}

	public String getPublicEmail() {
		return publicEmail;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getWebAddress() {
		return webAddress;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public String getOccupation() {
		return occupation;
	}

	public String getAboutMe() {
		return aboutMe;
	}
}
