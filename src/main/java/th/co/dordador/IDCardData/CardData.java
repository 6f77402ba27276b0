/*
 * Holds text fields, stripe tracks and photo bytes read from a card, filled through setters. It
 * serialises them with toJSONString, where putOpt leaves out every null field. The photo is added
 * as single-line Base64 only when the caller asks for it and one is set. getMagneticData joins the
 * three tracks in order and treats an unset track as empty.
 */
package th.co.dordador.IDCardData;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
	private String NationalID, Name, NameEn, BirthDate, IssueDate, ExpiredDate, Address;
	private String Track1, Track2, Track3;
	/**
	 * Stored by reference, so setPicture and getPicture share the caller's array.
	 */
	private byte[] Picture;

	public void setNationalID(String v) { NationalID = v; }
	public void setName(String v) { Name = v; }
	public void setNameEn(String v) { NameEn = v; }
	public void setBirthDate(String v) { BirthDate = v; }
	public void setIssueDate(String v) { IssueDate = v; }
	public void setExpiredDate(String v) { ExpiredDate = v; }
	public void setAddress(String v) { Address = v; }
	public String getAddress() { return Address; }
	public void setTrack1(String v) { Track1 = v; }
	public void setTrack2(String v) { Track2 = v; }
	public void setTrack3(String v) { Track3 = v; }
	public void setPicture(byte[] v) { Picture = v; }
	public byte[] getPicture() { return Picture; }

	// track 1 + track 2 + track 3; an unset track adds nothing
	public String getMagneticData() {
		return (Track1 == null ? "" : Track1) + (Track2 == null ? "" : Track2) + (Track3 == null ? "" : Track3);
	}

	public String toJSONString(boolean withPicture) {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("NationalID", NationalID);
			json.putOpt("Name", Name);
			json.putOpt("NameEn", NameEn);
			json.putOpt("BirthDate", BirthDate);
			json.putOpt("IssueDate", IssueDate);
			json.putOpt("ExpiredDate", ExpiredDate);
			json.putOpt("Address", Address);
			json.putOpt("Track1", Track1);
			json.putOpt("Track2", Track2);
			json.putOpt("Track3", Track3);
			// NO_WRAP keeps the Base64 value free of embedded line breaks.
			if (withPicture && Picture != null)
				json.put("Picture", Base64.encodeToString(Picture, Base64.NO_WRAP));
		} catch (JSONException e) {
			// The exception is only printed, and the JSON built up to that point is still
			// returned.
			e.printStackTrace();
		}
		return json.toString();
	}
}
