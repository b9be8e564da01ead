/*
 * Holds the content of the current story in static fields shared by the whole process.
 * resolvePlaceholder turns template tokens such as "$Title" into text by sending each token to its
 * own getter. Setters store raw values, except title and description, which pass through
 * normalizeQuotes first. Getters add fallbacks: text fields return an editing prompt, inputs
 * return an empty string, and the source returns its own token when nothing usable is stored.
 * Image paths have no fallback and can come back null. reset puts every field back to null, false
 * or zero.
 */
package com.welderex.template;

import android.text.TextUtils;

import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.TimeAgoFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Storing fields for story, used for token replacement
 */
public class StoryFields {
	/**
	 * headline, tempPath and enabled are public and can be written directly without their setters.
	 * All state is static, so every caller sees one shared story.
	 */
	public static String headline;
	private static String title, titleHindi, imagePath, imagePath1, imagePath2, imagePath3, imagePath4, description;
	public static String tempPath;
	private static boolean ready;
	public static boolean enabled;
	private static Long dateMillis;
	private static String sourceUrl;
	private static String quoteText, quoteAuthor, poemTitle, poemText, poemAuthor;
	private static String input1, input2, input3, input4, input5;
	/**
	 * Only ever compared with zero, by hasSlides. reset puts it back to 0.
	 */
	private static int slideCount;

	/**
	 * Falls back to a prompt when AppUtils.userDisplayName is null.
	 */
	public static String getUserName() {
		String userName = AppUtils.userDisplayName;
		if (userName == null) {
			userName = "Type your name here";
		}
		return userName;
	}

	public static boolean hasSlides() {
		// Any non-zero count, including a negative one, counts as having slides.
		return slideCount == 0 ? false : true;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Matching ignores case, so "$title" resolves the same as "$Title". An unrecognized token
	 * comes back unchanged, and a null argument throws NullPointerException at the first
	 * comparison. The five image-path tokens return null when their field is unset.
	 */
	public static String resolvePlaceholder(String placeholder) {
		String result;
		if (placeholder.equalsIgnoreCase("$Date") || placeholder.equalsIgnoreCase("$Time")) {
			// Both tokens format the current moment; "$Time" switches to a 12-hour clock with an
			// AM/PM marker.
			String format = "MMM dd, yyyy";
			if (placeholder.equalsIgnoreCase("$Time")) {
				format = "hh:mm:ss a";
			}
			result = formatDate(format);
		} else if (placeholder.equalsIgnoreCase("$DateInterval")) {
			// Measures from the stored date to now. With no stored date, both ends are the current
			// time.
			result = getDateInterval();
		} else if (placeholder.equalsIgnoreCase("$Title")) {
			result = getTitle();
		} else if (placeholder.equalsIgnoreCase("$TitleHindi")) {
			result = getTitleHindi();
		} else if (placeholder.equalsIgnoreCase("$ImagePath")) {
			result = getImagePath();
		} else if (placeholder.equalsIgnoreCase("$ImagePath1")) {
			result = getImagePath1();
		} else if (placeholder.equalsIgnoreCase("$ImagePath2")) {
			result = getImagePath2();
		} else if (placeholder.equalsIgnoreCase("$ImagePath3")) {
			result = getImagePath3();
		} else if (placeholder.equalsIgnoreCase("$ImagePath4")) {
			result = getImagePath4();
		} else if (placeholder.equalsIgnoreCase("$Desc")) {
			result = getDescriptionPreview();
		} else if (placeholder.equalsIgnoreCase("$UserName")) {
			result = getUserName();
		} else if (placeholder.equalsIgnoreCase("$Source")) {
			result = getSourceName();
		} else if (placeholder.equalsIgnoreCase("$QuoteText")) {
			result = getQuoteText();
		} else if (placeholder.equalsIgnoreCase("$QuoteAuthor")) {
			result = getQuoteAuthor();
		} else if (placeholder.equalsIgnoreCase("$PoemTitle")) {
			result = getPoemTitle();
		} else if (placeholder.equalsIgnoreCase("$PoemText")) {
			result = getPoemText();
		} else if (placeholder.equalsIgnoreCase("$PoemAuthor")) {
			result = getPoemAuthor();
		} else if (placeholder.equalsIgnoreCase("$Input1")) {
			result = getInput1();
		} else if (placeholder.equalsIgnoreCase("$Input2")) {
			result = getInput2();
		} else if (placeholder.equalsIgnoreCase("$Input3")) {
			result = getInput3();
		} else if (placeholder.equalsIgnoreCase("$Input4")) {
			result = getInput4();
		} else if (placeholder.equalsIgnoreCase("$Input5")) {
			result = getInput5();
		} else {
			result = placeholder;
		}
		return result;
	}

	/**
	 * Also clears headline and tempPath, which resolvePlaceholder never reads. Title and
	 * description go through normalizeQuotes, so after reset they hold "" rather than null.
	 */
	public static void reset() {
		setHeadline(null);
		setTempPath(null);
		setTitle(null);
		setTitleHindi(null);
		setDescription(null);
		setImagePath(null);
		setImagePath1(null);
		setImagePath2(null);
		setImagePath3(null);
		setImagePath4(null);
		setEnabled(false);
		setReady(false);
		setDateMillis(null);
		setSourceUrl(null);

		setQuoteText(null);
		setQuoteAuthor(null);
		setPoemAuthor(null);
		setPoemText(null);
		setPoemTitle(null);

		setInput1(null);
		setInput2(null);
		setInput3(null);
		setInput4(null);
		setInput5(null);
		setSlideCount(0);
	}

	public static void setSlideCount(int count) {
		StoryFields.slideCount = count;
	}

	public static void setDateMillis(Long time) {
		StoryFields.dateMillis = time;
	}

	public static void setEnabled(boolean enabled) {
		StoryFields.enabled = enabled;
	}

	public static String getHeadline() {
		return headline;
	}

	/**
	 * SimpleDateFormat and Calendar.getInstance use the device's default locale and time zone, so
	 * month names and hours follow device settings.
	 */
	private static String formatDate(String format) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(c.getTime());
	}

	public static void setReady(boolean ready) {
		StoryFields.ready = ready;
	}

	public static String getTempPath() {
		return tempPath;
	}

	private static String normalizeQuotes(String s) {
		// Replaces only the right single quote and the curly double quotes with straight ASCII
		// ones. Null or empty input becomes "".
		return !TextUtils.isEmpty(s) ? String.copyValueOf(s.toCharArray()).replace("\u2019", "'").replace("\u201C", "\"").replace("\u201D", "\"") : "";
	}

	/**
	 * Cuts the description to at most maxChars characters and appends "..." whenever any text
	 * remains. A 250-character text gives 180 characters plus "...", and a 40-character text gives
	 * all 40 plus "...". An empty description gives the editing prompt instead.
	 */
	public static String getDescriptionPreview() {
		String desc = description == null ? "" : description;
		String str = String.copyValueOf(desc.toCharArray());
		int maxChars = 180;

		if (!TextUtils.isEmpty(str)) {
			boolean hindi = WelderexHelper.isInvalidText(str);
			WelderexHelper.identity(str);
			if (hindi) {
				// The limit becomes 900 whenever WelderexHelper.isInvalidText returns true for the
				// text.
				maxChars = 900;
			}
			if (!TextUtils.isEmpty(str)) {
				str = str.substring(0, (str.length() > maxChars) ? maxChars : str.length());
			}
		}

		return !TextUtils.isEmpty(str) ? str + ("...") : "Tap and edit story description";
	}

	public static void setHeadline(String headline) {
		StoryFields.headline = headline;
	}

	public static String getInput5() {
		// Inputs compare case-sensitively, so only the exact token text counts as unset. An unset
		// or token-valued input yields "" rather than a prompt.
		return (input5 == null || input5.equals("$Input5")) ? "" : StoryFields.input5;
	}

	public static void setTempPath(String tempPath) {
		StoryFields.tempPath = tempPath;
	}

	public static String getInput4() {
		return (input4 == null || input4.equals("$Input4")) ? "" : StoryFields.input4;
	}

	public static void setDescription(String desc) {
		// Stored after normalizing, so description is "" rather than null after any call,
		// including setDescription(null).
		StoryFields.description = normalizeQuotes(desc);
	}

	public static String getInput1() {
		return (input1 == null || input1.equals("$Input1")) ? "" : StoryFields.input1;
	}

	public static void setInput5(String input5) {
		StoryFields.input5 = input5;
	}

	public static String getInput3() {
		return (input3 == null || input3.equals("$Input3")) ? "" : StoryFields.input3;
	}

	public static void setInput4(String input4) {
		StoryFields.input4 = input4;
	}

	public static String getInput2() {
		return (input2 == null || input2.equals("$Input2")) ? "" : StoryFields.input2;
	}

	public static void setInput1(String input1) {
		StoryFields.input1 = input1;
	}

	public static String getImagePath() {
		return imagePath;
	}

	public static void setInput3(String input3) {
		StoryFields.input3 = input3;
	}

	public static String getImagePath1() {
		return imagePath1;
	}

	public static void setInput2(String input2) {
		StoryFields.input2 = input2;
	}

	public static String getImagePath2() {
		return imagePath2;
	}

	public static void setImagePath(String imagePath) {
		StoryFields.imagePath = imagePath;
	}

	private static String getDateInterval() {
		// getDateMillis supplies the current time when no date was set, which makes the interval
		// zero.
		Date past = new Date(getDateMillis());
		Date now = new Date();
		return TimeAgoFormatter.englishAgo(past, now);
	}

	public static String getImagePath3() {
		return imagePath3;
	}

	public static void setImagePath1(String imagePath1) {
		StoryFields.imagePath1 = imagePath1;
	}

	public static String getImagePath4() {
		return imagePath4;
	}

	public static void setImagePath2(String imagePath2) {
		StoryFields.imagePath2 = imagePath2;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setImagePath3(String imagePath3) {
		StoryFields.imagePath3 = imagePath3;
	}

	public static int getSlideCount() {
		return slideCount;
	}

	public static void setImagePath4(String imagePath4) {
		StoryFields.imagePath4 = imagePath4;
	}

	public static void setPoemTitle(String poemTitle) {
		StoryFields.poemTitle = poemTitle;
	}

	public static String getPoemAuthor() {
		String author;
		// Quote and poem fields match their token ignoring case, unlike title and inputs. A null
		// value or the token gives the prompt.
		if (poemAuthor == null || poemAuthor.equalsIgnoreCase("$PoemAuthor")) {
			author = "Tap and edit poem author";
		} else {
			author = poemAuthor;
			WelderexHelper.identity(author);
		}
		return author;
	}

	public static void setPoemText(String poemText) {
		StoryFields.poemText = poemText;
	}

	public static String getPoemText() {
		String text;
		if (poemText == null || poemText.equalsIgnoreCase("$PoemText")) {
			text = "Tap and edit poem text";
		} else {
			text = poemText;
			WelderexHelper.identity(text);
		}
		return text;
	}

	public static void setPoemAuthor(String poemAuthor) {
		StoryFields.poemAuthor = poemAuthor;
	}

	public static String getPoemTitle() {
		String title;
		if (poemTitle == null || poemTitle.equalsIgnoreCase("$PoemTitle")) {
			title = "Tap and edit poem title";
		} else {
			title = poemTitle;
			WelderexHelper.identity(title);
		}
		return title;
	}

	public static void setQuoteAuthor(String quoteAuthor) {
		StoryFields.quoteAuthor = quoteAuthor;
	}

	public static Long getDateMillis() {
		// Falls back to the clock at call time, so repeated calls with no stored date return
		// increasing values.
		return (dateMillis == null) ? System.currentTimeMillis() : dateMillis.longValue();
	}

	public static void setQuoteText(String quoteText) {
		StoryFields.quoteText = quoteText;
	}

	public static String getQuoteAuthor() {
		String author;
		if (quoteAuthor == null || quoteAuthor.equalsIgnoreCase("$QuoteAuthor")) {
			author = "Tap and edit quote author";
		} else {
			author = quoteAuthor;
			WelderexHelper.identity(author);
		}
		return author;
	}

	public static void setSourceUrl(String sourceUrl) {
		StoryFields.sourceUrl = sourceUrl;
	}

	public static String getQuoteText() {
		String text;
		if (quoteText == null || quoteText.equalsIgnoreCase("$QuoteText")) {
			text = "Tap and edit quote text";
		} else {
			text = quoteText;
			WelderexHelper.identity(text);
		}
		return text;
	}

	public static void setTitle(String title) {
		StoryFields.title = normalizeQuotes(title);
	}

	public static String getSourceName() {
		// Pulls the host out of a URL: the text after the first "://" up to the next "/", or to
		// the end when no "/" follows. A value without an http or https scheme passes through
		// whole.
		String source = (sourceUrl == null) ? "" : StoryFields.sourceUrl;
		String domainName = String.copyValueOf(source.toCharArray());

		if (!TextUtils.isEmpty(domainName)) {

			if (domainName.contains("https://") || domainName.contains("http://")) {
				domainName = domainName.substring(domainName.indexOf("://") + 3);
				domainName = domainName.substring(0, domainName.contains("/") ? domainName.indexOf("/") : domainName.length());
			}
		}

		// Returning the "$Source" token itself means resolvePlaceholder leaves the token in place
		// when no source is stored.
		return TextUtils.isEmpty(domainName) ? "$Source" : domainName;
	}

	public static void setTitleHindi(String titleHindi) {
		StoryFields.titleHindi = titleHindi;
	}

	public static String getTitle() {
		String t;
		// setTitle stores "" for null, so a title cleared by reset or set to null comes back as ""
		// rather than the prompt. Only a field never set, or the exact text "$Title", gives the
		// prompt.
		if (title == null || title.equals("$Title")) {
			t = "Tap and edit story title";
		} else {
			t = title;
			WelderexHelper.identity(t);
		}
		return t;
	}

	public static String getTitleHindi() {
		String t;
		// titleHindi is stored as given, so a null here does give the prompt, the same text
		// getTitle uses.
		if (titleHindi == null || titleHindi.equals("$TitleHindi")) {
			t = "Tap and edit story title";
		} else {
			t = titleHindi;
			WelderexHelper.identity(t);
		}
		return t;
	}

}
