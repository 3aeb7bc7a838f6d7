package com.ellenor.scrapbook.library;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.ellenor.scrapbook.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class UtilityFunctions {

	public final static String[] avatarColors = { "#01bbd4", "#9d27b1",
			"#eb1e63", "#f7921e" };
	public static DisplayImageOptions defaultOptions;
	public static DisplayImageOptions roundedImageOptions;
	private UserFunctions userFunctions;
	/**
	 * SEPARATOR marks date-separator rows in avatar value lists. The space codes are results of
	 * calculateSpaceBetweenTwoClouds.
	 */
	public final int SEPARATOR = -1000;
	public final int NO_SPACE = 0;
	public final int SMALL_SPACE = 1;
	public final int BIG_SPACE = 2;
	private final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	private static final int GLOBAL_NOTIF_ID = 1197;

	/**
	 * Get the first letters of a name. If a name has multiple words we only
	 * take the first letters of the first two words
	 * 
	 * @param al
	 *            list of name
	 * @return array of strings with first letters of name
	 */
	public String[] getFirstLetters(String[] al) {
		// Elements must be non-null. Blank ones give "##", and "  ann   lee smith" gives "AL".
		String[] result = new String[al.length];
		for (int i = 0; i < al.length; i++) {
			String str = al[i];
			String[] temp = str.split(" ");
			if (!str.equals(null)) {
				if (str.trim().length() > 0) {
					str = str.trim().replaceAll(" +", " ");
					String[] strArr = str.split(" ");
					if (strArr.length >= 2) {
						result[i] = strArr[0].substring(0, 1).toUpperCase()
								+ strArr[1].substring(0, 1).toUpperCase();
					}
					if (strArr.length == 1) {
						result[i] = strArr[0].substring(0, 1).toUpperCase();
					}
					if (strArr.length == 0) {
						result[i] = "##";
					}
				} else {
					result[i] = "##";
				}
			}
		}
		return result;
	}

	/**
	 * Get first letters of a string
	 * 
	 * @param str
	 * @return first letters of the first two words of a string
	 */
	public String getFirstLetters(String str) {
		String result = "##";
		// Null or blank gives "##". Runs of spaces collapse first, so "ann  lee" gives "AL".
		if (str != null && str.trim().length() > 0) {
			str = str.trim().replaceAll(" +", " ");
			String[] temp = str.split(" ");
			if (temp.length >= 2) {
				result = temp[0].substring(0, 1).toUpperCase()
						+ temp[1].substring(0, 1).toUpperCase();
			}
			if (temp.length == 1) {
				result = temp[0].substring(0, 1).toUpperCase();
			}
		}
		return result;
	}

	/**
	 * Get random color in array
	 * 
	 * @return one of the four possible colors (hex code)
	 */
	public String getRandomAvatarColor() {
		// The bound 4 must match avatarColors.length.
		int r = new Random().nextInt(4);
		return avatarColors[r];
	}

	/**
	 * Get image name from the image path in the resource
	 * 
	 * @param imagePath
	 * @return image name from the path
	 */
	public String getImageNameFromPath(String imagePath) {
		// "a/b/c.png" gives "c.png", and a path with no "/" comes back whole. Trailing empty
		// pieces are dropped, so "a/b/" gives "b".
		String[] data = imagePath.split("/");
		return data[data.length - 1];
	}

	/**
	 * Remove the notification from the action bar
	 * @param context
	 */
	public void removeAllNotificatonFromActionBar(Context context) {
		try {
			// Only the notification with GLOBAL_NOTIF_ID is cancelled; others stay.
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(GLOBAL_NOTIF_ID);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the file exist in cache local storage
	 * @param context
	 * @param fileName
	 * @return true if the file exist, false otherwise
	 */
	public boolean isImageFileExist(Context context, String fileName) {
		try {
			// Existence is tested by opening the name in the app's private files directory; only a
			// missing file gives false.
			FileInputStream inputStream = context.openFileInput(fileName);
			inputStream.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Download unique file from the web server
	 * @param context
	 * @param fileName
	 */
	public void downloadFile(Context context, String fileName) {
		try {
			String fileUrl = WintuData.SERVER_ADDRESS + WintuData.SERVER_IMAGE_DIR + fileName;
			URL url = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.connect();
			InputStream inputStream = conn.getInputStream();
			// Saved under the same name in app-private storage, replacing any earlier file.
			// A failure is logged and the partly written file removed.
			FileOutputStream outputStream = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);

			int bytesRead = -1;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.close();
			inputStream.close();
			conn.disconnect();
		} catch (Exception e) {
			context.deleteFile(fileName);
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" where no message time exists. Month 03 and day 07 give "Mar 07", keeping the
	 * leading zero. Month text outside 01-12 is kept as is. An exception ends the loop and leaves
	 * later entries null.
	 */
	public String[] getLastMsgDates(Context context, String msisdn, String[] list) {

		String[] result = new String[list.length];
		DatabaseHandler db = new DatabaseHandler(context);
		try {
			for (int i = 0; i < list.length; i++) {
				String msgReceiver = list[i];

				// get the last message sent time from the orignal time
				String msgDateTime = db.getLastMessageTime(msisdn, msgReceiver);
				if (msgDateTime == null) {
					result[i] = "";
					continue;
				}
				String[] data = msgDateTime.split(" ");
				String date = data[0];
				String[] temp = date.split("-");
				String month = temp[1].trim();
				String day = temp[2].trim();
				// convert the month to word
				if (month.equals("01")) {
					month = "Jan";
				} else if (month.equals("02")) {
					month = "Feb";
				} else if (month.equals("03")) {
					month = "Mar";
				} else if (month.equals("04")) {
					month = "Apr";
				} else if (month.equals("05")) {
					month = "May";
				} else if (month.equals("06")) {
					month = "Jun";
				} else if (month.equals("07")) {
					month = "Jul";
				} else if (month.equals("08")) {
					month = "Aug";
				} else if (month.equals("09")) {
					month = "Sep";
				} else if (month.equals("10")) {
					month = "Oct";
				} else if (month.equals("11")) {
					month = "Nov";
				} else if (month.equals("12")) {
					month = "Dec";
				}
				result[i] = month + " " + day;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Given a number return an array with the number of different colors used
	 * 
	 * @param noOfColors
	 * @return array with colors, if the number of colors is more then 4 (the
	 *         number of avatar colors) then we start engaging colors again.
	 *         E.g. 1 - red. 2 - blue, 3 red....
	 */
	public String[] getAvatarColors(int noOfColors) {
		// Colors repeat every four entries, so 6 gives indexes 0,1,2,3,0,1. A negative count
		// throws.
		String[] result = new String[noOfColors];
		int index = 0;
		for (int i = 0; i < noOfColors; i++) {
			if (i < avatarColors.length) {
				result[i] = avatarColors[i];
			} else {
				if (i % avatarColors.length == 0) {
					index = 0;
				}
				result[i] = avatarColors[index];
				index++;
			}
		}
		return result;
	}

	/**
	 * Check is message is media attachment
	 * @param msg
	 * @return true if it media attachment, false otherwise
	 */
	public boolean isMessageAttachment(String msg) {
		boolean result = false;
		try {
			// The message must start with "[attachment" and split on ":" into 3 to 5 parts. A null
			// msg is caught and gives false.
			if (msg.indexOf("[attachment") == 0) {
				String[] temp = msg.split(":");
				if (temp != null
						&& (temp.length == 3 || temp.length == 4 || temp.length == 5)) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get alternative msg to show in the chat view list
	 * @param msg
	 * @return
	 */
	public String getMessageTextForAttachment(String msg) {
		// Also the result for non-attachments and unknown types.
		String result = "MEDIA CONTENT";
		try {
			if (msg.indexOf("[attachment") == 0) {
				String[] temp = msg.split(":");
				if (temp != null
						&& (temp.length == 3 || temp.length == 4 || temp.length == 5)) {
					if (temp[1].toLowerCase().equals("image")) {
						result = "Photo message";
					} else if (temp[1].toLowerCase().equals("video")) {
						result = "Video message";
					} else if (temp[1].toLowerCase().equals("audio")) {
						result = "Audio message";
					} else if (temp[1].toLowerCase().equals("contact")) {
						result = "Contact message";
					} else if (temp[1].toLowerCase().equals("location")) {
						result = "Location";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get attachment type
	 * @param msg
	 * @return 1- image, 2- audio. 3- video, 4 - contact. 5 - location
	 */
	public int getAttachmentType(String msg) {
		// 0 means not an attachment or an unknown type. Type names are compared
		// case-insensitively.
		int result = 0;
		// attachment type: 1 - image. 2 - audio. 3 - video
		try {
			if (msg.indexOf("[attachment") == 0) {
				String[] temp = msg.split(":");
				if (temp != null
						&& (temp.length == 3 || temp.length == 4 || temp.length == 5)) {
					if (temp[1].toLowerCase().equals("image")) {
						result = 1;
					} else if (temp[1].toLowerCase().equals("video")) {
						result = 3;
					} else if (temp[1].toLowerCase().equals("audio")) {
						result = 2;
					} else if (temp[1].toLowerCase().equals("contact")) {
						result = 4;
					} else if (temp[1].toLowerCase().equals("location")) {
						result = 5;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 
	 * @param msg
	 * @return full path of the attachment
	 */
	public String getAttachmentFullPath(String msg) {
		String result = null;
		try {
			if (msg.indexOf("[attachment") == 0) {
				String[] temp = msg.split(":");
				// Only exactly three parts are read, and the last character is dropped, so
				// "[attachment:image:pic.jpg]" gives "pic.jpg". A path containing ":" yields more
				// parts and null.
				if (temp != null && temp.length == 3) {
					result = temp[2].substring(0, temp[2].length() - 1);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Method responsible on fix message text length before putting it in the UI
	 * list view
	 * 
	 * @param msg
	 * @param maxLength
	 * @return
	 */
	public String getShortMessageText(String msg, int maxLength, Context context) {
		// On any exception the error is logged and reported, and the text built so far is
		// returned. It may be cut mid-way and have no "...".
		StringBuilder builder = new StringBuilder();
		try {
			/*
			 * The emoji is represented by &#code; as a long string. In order
			 * not to count its full length, each emoji is counted as one
			 * character (three for codes from 55357 up) out of maxLength
			 */
			String[] tempArr = msg.split("&#");
			// Only reached when the split leaves no pieces at all, as for a message made only of
			// "&#" sequences.
			if (tempArr.length == 0) {
				if (msg.length() > maxLength) {
					msg = msg.substring(0, maxLength) + "...";
				}
				return msg;
			}
			// Worked example with maxLength 4: "ab&#9731;cd" splits into "ab" and "9731;cd". "ab"
			// uses 2, the entity uses 1 and only 1 of "cd" still fits, so the result is
			// "ab&#9731;c...".
			int strLength = 0;
			for (int i = 0; i < tempArr.length; i++) {
				String[] tempArr2 = tempArr[i].split(";");
				if (tempArr2.length == 0) {
					if (tempArr[i].length() + strLength <= maxLength) {
						strLength += tempArr[i].length();
						builder.append(tempArr[i]);
					} else {
						String str = tempArr[i].substring(0, maxLength
								- strLength);
						str += "...";
						builder.append(str);
						break;
					}
				} else if (tempArr2.length > 0) {
					if (isNumber(tempArr2[0])) {
						//In case the code is the last emoji and there is no additional text after it 
						if (tempArr2.length == 1) {
							if (strLength + 1 <= maxLength) {
								if (Integer.parseInt(tempArr2[0]) >= 55357) {
									strLength += 3;
								} else {
									strLength += 1;
								}
								builder.append("&#" + tempArr2[0] + ";");
							} else {
								builder.append("...");
								break;
							}
						} else {
							int step = 1;
							if (strLength + 1 <= maxLength) {
								if (Integer.parseInt(tempArr2[0]) >= 55357) {
									step = 3;
								}
								builder.append("&#"
										+ tempArr[i].substring(0,
												tempArr[i].indexOf(";") + 1));
								String str = tempArr[i].substring(
										tempArr[i].indexOf(";") + 1,
										tempArr[i].length());
								if (strLength + step + str.length() <= maxLength) {
									strLength += (step + str.length());
									builder.append(str);
								} else {
									if (strLength + step <= maxLength) {
										builder.append(str.substring(0,
												(maxLength - (strLength + step)))
												+ "...");
									}
									break;
								}
							} else {
								builder.append("...");
								break;
							}
						}
					} else {
						// Pieces whose part before ";" is not a number count character by
						// character as plain text.
						if (tempArr[i].length() + strLength <= maxLength) {
							strLength += tempArr[i].length();
							builder.append(tempArr[i]);
						} else {
							String str = tempArr[i].substring(0, maxLength
									- strLength);
							str += "...";
							builder.append(str);
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			sendError(ex, context);
		}
		return builder.toString();
	}
	/**
	 * The stack trace is capped at 2000 characters before it goes to the error log. UserFunctions
	 * is created on first use and then reused.
	 */
	private void sendError(Exception ex, Context context) {
		try {
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			String error = writer.toString();
			error = error.substring(0, Math.min(2000, error.length()));
			if (userFunctions == null) {
				userFunctions = new UserFunctions(context);
			}
			userFunctions.addToWituErrorLog(error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Accepts only what Integer.parseInt can read, so a code beyond the int range counts as text.
	 */
	private boolean isNumber(String data) {
		try {
			Integer.parseInt(data);
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Used for calculating the avatar repeat consecutive msgs - used for the
	 * cloud clip's corners the corner will be visibale at the first occurrence,
	 * when we remove the cloud clip only for the repeat messages
	 * 
	 * -1 - remove cloud clip from incoming msg - no separators 1 - remove cloud
	 * clip from outgoing msg - no separators
	 */
	public int[] getAvatarRepeatingValues(String[] msgFrom) {
		// Senders "a","a","me","me","me","a" give 1,2,0,-1,-2,1. So 1 marks the first of a run
		// from others and 0 the first of a run from "me".
		int[] result = new int[msgFrom.length];
		int counter = 0;
		for (int i = 0; i < msgFrom.length; i++) {
			if (msgFrom[i].toLowerCase().equals("me")) {
				if (i == 0) {
					result[i] = 0;
					counter = 0;
					continue;
				} else {
					if (counter > 0) {
						counter = 0;
					} else if (counter <= 0) {
						counter--;
					}
				}
			} else {
				if (i == 0) {
					result[i] = 1;
					counter = 1;
					continue;
				} else {
					if (counter > 0) {
						counter++;
					} else if (counter <= 0) {
						counter = 1;
					}
				}
			}
			result[i] = counter;
		}

		return result;
	}

	/**
	 * Method for resort the avatar values after adding the separators and
	 * reorganizing the view list
	 * 
	 * @param data
	 * @param avatarValues
	 * @return
	 */
	public int[] resortAvatarValues(ArrayList<String> data,
			ArrayList<Integer> avatarValues) {
		// Same numbering as getAvatarRepeatingValues, restarted after every SEPARATOR entry. data
		// and avatarValues must be parallel lists of equal size.
		int[] result = new int[avatarValues.size()];
		boolean sep = false;
		int counter = 0;
		for (int i = 0; i < avatarValues.size(); i++) {
			if (avatarValues.get(i) == SEPARATOR) {
				result[i] = avatarValues.get(i);
				sep = true;
				continue;
			}
			if (data.get(i).toLowerCase().equals("me")) {
				if (sep) {
					sep = false;
					counter = 0;
				} else {
					if (counter > 0) {
						counter = 0;
					} else if (counter <= 0) {
						counter--;
					}
				}
			} else {
				if (sep) {
					sep = false;
					counter = 1;
				} else {
					if (counter > 0) {
						counter++;
					} else if (counter <= 0) {
						counter = 1;
					}
				}
			}
			result[i] = counter;
		}
		return result;
	}

	private String[] getTimeFromDate(String[] msgDate, boolean isTimeSeconds) {
		// Each entry needs a time with hour, minute and second after the first space, or the
		// exception reaches the caller.
		String[] result = new String[msgDate.length];
		for (int i = 0; i < msgDate.length; i++) {
			String date = msgDate[i];

			String time = date.split(" ")[1];
			String hour = time.split(":")[0];
			String minutes = time.split(":")[1];
			String seconds = time.split(":")[2];

			if (isTimeSeconds) {
				result[i] = hour + ":" + minutes + ":" + seconds;
			} else {
				result[i] = hour + ":" + minutes;
			}
		}
		return result;
	}

	private String getTimeFromDate(String msgDate, boolean isTimeSeconds) {
		String[] temp = new String[1];
		temp[0] = msgDate;
		return getTimeFromDate(temp, isTimeSeconds)[0];
	}

	/**
	 * Add separators to the chat view adapter data
	 * 
	 * @param data
	 * @return add separators to the chat adapter data
	 */
	public ChatAdapterData addSepartorsToChatAdapterData(ChatAdapterData data) {
		// All message arrays must be parallel, with date times in "yyyy-MM-dd HH:mm:ss" form.
		String[] rawDateTime = data.getMsgDateTime();
		String[] distincDates = getDistinctDates(rawDateTime);
		String[] msgFrom = data.getMsgFrom();
		String[] msgDateTime = data.getMsgDateTime();
		Spanned[] msgText = data.getMsgText();
		int[] avatarRepeatingValues = data.getAvatarRepeatingValues();
		String[] msgId = data.getMsgId();
		// new lists that will hold the data in the correct format
		ArrayList<String> finalMsgFrom = new ArrayList<String>();
		ArrayList<String> finalMsgDateTime = new ArrayList<String>();
		ArrayList<Spanned> finalMsgText = new ArrayList<Spanned>();
		ArrayList<Integer> finalAvatarRepeatingValues = new ArrayList<Integer>();
		ArrayList<String> finalMsgTime = new ArrayList<String>();
		ArrayList<String> finalMsgId = new ArrayList<String>();
		// running over the distinct dates
		for (int i = 0; i < distincDates.length; i++) {
			String tempDate = distincDates[i];
			// each distinct date creates separator in the new list
			finalMsgFrom.add(getFrindlyMonthName(tempDate));
			finalMsgDateTime.add(getFrindlyMonthName(tempDate));
			finalMsgTime.add(getFrindlyMonthName(tempDate));
			finalMsgText.add(Html.fromHtml(getFrindlyMonthName(tempDate), null,
					null));
			finalAvatarRepeatingValues.add(SEPARATOR);
			finalMsgId.add(SEPARATOR + "");
			// Each date scans all messages, so the cost grows with dates times messages.
			for (int j = 0; j < msgDateTime.length; j++) {
				// add the items by the date
				if (getDatePartFromDate(msgDateTime[j]).equals(tempDate)) {
					finalMsgFrom.add(msgFrom[j]);
					finalMsgDateTime.add(msgDateTime[j]);
					finalMsgTime.add(getTimeFromDate(msgDateTime[j], false));
					finalMsgText.add(msgText[j]);
					finalAvatarRepeatingValues
							.add(avatarRepeatingValues[j]);
					finalMsgId.add(msgId[j]);
				}
			}
		}
		// resort avatar values after the ordering for the correct avatar
		// displaying
		int[] temp = resortAvatarValues(finalMsgFrom,
				finalAvatarRepeatingValues);
		// Grouping by date can make messages neighbours that were not before. The recomputed
		// values, not the input ones, are stored and used for spacing.
		ChatAdapterData result = new ChatAdapterData(
				finalMsgFrom.toArray(new String[finalMsgFrom.size()]),
				finalMsgDateTime.toArray(new String[finalMsgDateTime.size()]),
				finalMsgText.toArray(new Spanned[finalMsgText.size()]), temp,
				finalMsgTime.toArray(new String[finalMsgTime.size()]),
				finalMsgId.toArray(new String[finalMsgId.size()]));

		result.setSpaceBetweenTwoClouds(calculateSpaceBetweenTwoClouds(temp));
		return result;
	}

	/**
	 * Find how much space between two different clouds
	 * 
	 * @param avatarRepeatingValues
	 * @return
	 */
	public int[] calculateSpaceBetweenTwoClouds(int[] avatarRepeatingValues) {

		// Values 1 and up are one side and 0 and below the other. A separator and the first
		// message after it get BIG_SPACE. A message on the same side as the one before gets
		// NO_SPACE, and a change of side gets SMALL_SPACE. Entries that match no branch keep the
		// array default 0, which equals NO_SPACE.
		int[] result = new int[avatarRepeatingValues.length];
		// -1000000 marks "no previous entry" and differs from SEPARATOR.
		int temp = -1000000;
		for (int i = 0; i < avatarRepeatingValues.length; i++) {
			if (avatarRepeatingValues[i] == SEPARATOR) {
				result[i] = BIG_SPACE;
				temp = SEPARATOR;
				continue;
			}
			if (temp == SEPARATOR) {
				temp = avatarRepeatingValues[i];
				result[i] = BIG_SPACE;
				continue;
			}
			if (avatarRepeatingValues[i] >= 1 && temp >= 1) {
				temp = avatarRepeatingValues[i];
				result[i] = NO_SPACE;
			} else if (avatarRepeatingValues[i] >= 1 && temp <= 0
					&& temp != -1000000) {
				temp = avatarRepeatingValues[i];
				result[i] = SMALL_SPACE;
			} else if (avatarRepeatingValues[i] <= 0 && temp >= 1) {
				temp = avatarRepeatingValues[i];
				result[i] = SMALL_SPACE;
			} else if (avatarRepeatingValues[i] <= 0 && temp <= 0
					&& temp != 1000000) {
				temp = avatarRepeatingValues[i];
				result[i] = NO_SPACE;
			}
		}
		return result;
	}

	private String getFrindlyMonthName(String date) {
		// Month 03 and day 07 give "March 7". Only one leading zero is removed, and an unknown
		// month leaves just " 7".
		String datePArt = getDatePartFromDate(date);
		String month = datePArt.split("-")[1];
		String day = datePArt.split("-")[2];

		if (day.indexOf("0") == 0) {
			day = day.substring(1, day.length());
		}
		switch (month) {
		case "01":
			month = "January";
			break;
		case "02":
			month = "February";
			break;
		case "03":
			month = "March";
			break;
		case "04":
			month = "April";
			break;
		case "05":
			month = "May";
			break;
		case "06":
			month = "June";
			break;
		case "07":
			month = "July";
			break;
		case "08":
			month = "August";
			break;
		case "09":
			month = "September";
			break;
		case "10":
			month = "October";
			break;
		case "11":
			month = "November";
			break;
		case "12":
			month = "December";
			break;
		default:
			month = "";
			break;
		}

		return month + " " + day;
	}

	private String[] getDistinctDates(String[] msgDateTime) {
		// Keeps order of first appearance and drops duplicates.
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < msgDateTime.length; i++) {
			String str = getDatePartFromDate(msgDateTime[i]);
			if (i == 0) {
				result.add(str);
				continue;
			} else {
				if (!result.contains(str)) {
					result.add(str);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private String getDatePartFromDate(String date) {
		String[] tempSub = date.split(" ");
		return tempSub[0];
	}

	/**
	 * Convert pixels to DP
	 * @param px
	 * @return
	 */
	public float convertPixelsToDp(float px) {
		// The scale is densityDpi/160, so at 480 dpi 30 px give 10 dp. The result is rounded to a
		// whole number and uses system display metrics.
		float dp = px
				/ (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
		return Math.round(dp);
	}

	/**
	 * Convert dp to pixels
	 * @param dp
	 * @return
	 */
	public float convertDpToPixel(float dp) {
		// At 480 dpi 10 dp give 30 px, rounded to a whole number.
		float px = dp
				* (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
		return Math.round(px);
	}

	/**
	 * Check email is valid
	 * @param email
	 * @return
	 */
	public boolean checkEmail(String email) {
		// matches() requires the whole string to fit the pattern.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Check phone number
	 * @param phone
	 * @return
	 */
	public boolean checkPhoneNumber(String phone) {
		// The first character must be "+" or a digit, and an empty string throws. Spaces, dashes
		// and parentheses pass; letters and the listed punctuation do not.
		if (phone.substring(0, 1).matches("^[+\\d]")
				&& !phone.matches(".*[a-zA-Z.,;'\"*?%$!]+.*")) {
			return true;
		}
		return false;
	}

	/**
	 * check if image is exist
	 * @param imgPath
	 * @param context
	 * @return
	 */
	public static boolean isImageExistInCache(String imgPath, Context context) {
		try {
			FileInputStream inputStream = context.openFileInput(imgPath);
			inputStream.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Init universal imageloader app configuration
	 * @param context
	 */
	public static void initImageLoaderLibraryDefaultConfig(Context context) {
		try {
			// defaultOptions and roundedImageOptions stay null until this runs.
			defaultOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.resetViewBeforeLoading(true).delayBeforeLoading(250)
					.build();

			roundedImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.showImageOnLoading(R.drawable.avatar)
					.imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new RoundedBitmapDisplayer(1000))
					.resetViewBeforeLoading(true).build();

			// LIFO loads the most recently requested image first. Images saved to the disk cache
			// are limited to 1080 by 1080.
			ImageLoaderConfiguration imgConfig = new ImageLoaderConfiguration.Builder(
					context).defaultDisplayImageOptions(roundedImageOptions)
					.diskCacheExtraOptions(1080, 1080, null)
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();

			// Any failure here is only logged, leaving ImageLoader unconfigured.
			ImageLoader.getInstance().init(imgConfig);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Get the raw offset of the device's default time zone
	 * @return GMT offset in hours in the form of Long primitive
	 */
	public long getCurrentGmtTimeZone() {
		try {
			GregorianCalendar cal = new GregorianCalendar();
			TimeZone z = cal.getTimeZone();
			int offsetInMillis = z.getRawOffset();
			// TimeUnit.convert truncates, so a +5:30 zone gives 5 and -3:30 gives -3. The raw
			// offset leaves out daylight saving.
			return TimeUnit.HOURS.convert(offsetInMillis, TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Convert GLOBAL date time to the GMT time of user
	 * 
	 * @param date
	 * @param timeZone
	 * @return null in case of error
	 */
	public String convertServerDateTimeToLocalDateTime(String date, int timeZone) {
		// Input and output both use "yyyy-MM-dd HH:mm:ss". An unparseable date gives null.
		String result = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Calendar calendar = Calendar.getInstance();
			Date d1 = null;
			d1 = formatter.parse(date);
			calendar.setTime(d1);

			// Add subtract hours
			int globalZone = WintuData.SERVER_GMT_TIME_ZONE;
			int localZone = (int) getCurrentGmtTimeZone();
			// With server zone 0 and local zone +2, diffHour is 2 and 23:30:00 becomes 01:30:00 of
			// the next day. Calendar.add carries into day, month and year.
			int diffHour = localZone - globalZone;
			calendar.add(Calendar.HOUR, diffHour);

			// Format the new date and time as yyyy-MM-dd HH:mm:ss
			result = String.valueOf(calendar.get(Calendar.YEAR)) + "-"
					+ ((calendar.get(Calendar.MONTH) + 1 <= 9) ? "0"
							+ String.valueOf(calendar.get(Calendar.MONTH) + 1)
							: String.valueOf(calendar.get(Calendar.MONTH) + 1))
					+ "-"
					+ ((calendar.get(Calendar.DAY_OF_MONTH) <= 9) ? "0"
							+ String.valueOf(calendar
									.get(Calendar.DAY_OF_MONTH)) : String
							.valueOf(calendar.get(Calendar.DAY_OF_MONTH)))
					+ " "
					+ ((calendar.get(Calendar.HOUR_OF_DAY) <= 9) ? "0"
							+ String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))
							: String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)))
					+ ":"
					+ ((calendar.get(Calendar.MINUTE) <= 9) ? "0"
							+ String.valueOf(calendar.get(Calendar.MINUTE))
							: String.valueOf(calendar.get(Calendar.MINUTE)))
					+ ":"
					+ ((calendar.get(Calendar.SECOND) <= 9) ? "0"
							+ String.valueOf(calendar.get(Calendar.SECOND))
							: String.valueOf(calendar.get(Calendar.SECOND)));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
