/*
 * Holds the string keys that name the fields of a scanned record, which HistoryAdapter passes with
 * a cursor row to PayloadUtils.getSafeString, and gathers them into one array.
 */
package com.dalrivia.snap_share_qr.a;

public final class DataKeys extends ConstantsBase {

	/**
	 * The five calendar keys carry a VCALENDAR_ prefix in their values; HistoryAdapter reads only
	 * the summary and description ones, for CALENDAR rows.
	 */
	public static String CALENDAR_SUMMARY = "VCALENDAR_SUMMARY";
	public static String CALENDAR_DESCRIPTION = "VCALENDAR_DESCRIPTION";
	public static String CALENDAR_LOCATION = "VCALENDAR_LOCATION";
	public static String CALENDAR_DTSTART = "VCALENDAR_DTSTART";
	public static String CALENDAR_DTEND = "VCALENDAR_DTEND";

	/**
	 * HISTORY_ITEMS is the only key here that is left out of ALL_KEYS.
	 */
	public static String HISTORY_ITEMS = "history_items";
	public static String CAP = "CAP";
	public static String CITY = "CITTA";
	/**
	 * DATA names the field that HistoryAdapter parses as the row's timestamp.
	 */
	public static String DATA = "DATA";
	public static String ADDRESS = "INDIRIZZO";
	public static String ADDRESS_MAIL_TO = "INDIRIZZO_MAIL_TO";
	public static String ADDRESS_MAIL_CC = "INDIRIZZO_MAIL_CC";
	public static String ADDRESS_MAIL_BCC = "INDIRIZZO_MAIL_BCC";
	public static String ADDRESS_URL = "INDIRIZZO_URL";
	public static String LATITUDE = "LATITUDINE";
	public static String LONGITUDE = "LONGITUDINE";
	public static String MODEL = "MODELLO";
	public static String SERIAL_NUMBER = "N_SERIALE";
	public static String ATTACHMENT_FILE_NAME = "NOME_FILE_ALLEGATO";
	public static String MAIL_SUBJECT = "OGGETTO_MAIL";
	public static String COUNTRY = "PAESE";
	public static String PROVINCE = "PROVINCIA";
	public static String TEXT = "TESTO";
	public static String MAIL_TEXT = "TESTO_MAIL";
	public static String TYPE = "TIPO";
	public static String READ_TYPE = "TIPO_LETTURA";
	public static String MACHINE_TYPE = "TIPO_MACCHINA";
	public static String SMS_NUMBER = "SMS_NUMERO";
	public static String SMS_TEXT = "SMS_TESTO";
	
	public static String PHONE_NUMBER = "PHONE_NUMBER";
	public static String RAW_TEXT = "RAW_TEXT";

	
	
	/**
	 * ALL_KEYS takes the key values when the class is initialised, so assigning a new value to one
	 * of these non-final fields later does not change the array; its 30 entries list the calendar
	 * keys last, unlike their declaration order.
	 */
	public static String[] ALL_KEYS = new  String[] { CAP, CITY, 
		DATA, ADDRESS, ADDRESS_MAIL_TO, 
		ADDRESS_MAIL_CC, ADDRESS_MAIL_BCC, ADDRESS_URL, 
		LATITUDE, LONGITUDE, MODEL, 
		SERIAL_NUMBER, ATTACHMENT_FILE_NAME, MAIL_SUBJECT,
		COUNTRY, PROVINCE, TEXT,  
		MAIL_TEXT, TYPE, READ_TYPE, MACHINE_TYPE, SMS_NUMBER, SMS_TEXT,
		PHONE_NUMBER,RAW_TEXT, CALENDAR_SUMMARY, CALENDAR_DESCRIPTION, CALENDAR_LOCATION, CALENDAR_DTSTART, CALENDAR_DTEND }; 
}
