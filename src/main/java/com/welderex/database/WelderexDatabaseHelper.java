/*
 * Caches feed threads, profiles, groups and group members in a local SQLite database and turns
 * rows into ThumbnailItem objects and back. Writes build ContentValues and go through insertRow,
 * which replaces any row with the same primary key. Readers order rows by a Sequence column:
 * thread saves derive it from the item's post time, and profile and group saves take it from a
 * running caller position. Reads map columns by position, so they depend on the column order that
 * onCreate declares. A version change drops and rebuilds every table except GroupMember, losing
 * the cached rows.
 */
package com.welderex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.welderex.feed2.ThumbnailItem;
import com.welderex.utils.WelderexHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WelderexDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "hootoutdata.db";
	/**
	 * Changing this number makes the framework call onUpgrade or onDowngrade on the next open, and
	 * both of them drop the cached thread, profile and group tables.
	 */
	private final static int DATABASE_VERSION = 20;

	private static final String PROFILE_TABLE = "ProfileList";
	/**
	 * Threads and PublicThreads are the two tables whose post time may come from the item's
	 * timestamp, that can fall back to the ISO-like pattern, and that getThreadList pages without
	 * a ParentId filter; ThreadsContent has the same 33 columns but is read by parent.
	 */
	private static final String THREADS_TABLE = "Threads";
	private static final String PUBLIC_THREADS_TABLE = "PublicThreads";
	private static final String GROUPDATA_TABLE = "GroupData";
	private static final String ITEM_THREADS_TABLE = "ThreadsContent";
	private static final String GROUP_MEMBER_TABLE = "GroupMember";

	public WelderexDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private void release(SQLiteDatabase db) {

	}

	/**
	 * Inserts with CONFLICT_REPLACE, so a row whose primary key already exists is deleted and
	 * written again in full. Tables without a declared key, such as GroupData, just gain another
	 * row. Any exception from the insert is swallowed, so callers get no signal that a row was not
	 * stored.
	 */
	private void insertRow(SQLiteDatabase db, String tableName,
			ContentValues values) {

		// A closed handle skips the insert without any error; the lock on the handle serialises
		// inserts that share it.
		if (db.isOpen()) {
			synchronized (db) {
				try {

					db.insertWithOnConflict(tableName, null, values,
							SQLiteDatabase.CONFLICT_REPLACE);
				}

				catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Returns how many elements the JSON text holds when WelderexHelper.parse reads it as an
	 * array. Null input returns 0, and so does any text that fails to parse or is not an array,
	 * because the exception is swallowed and count keeps its 0.
	 */
	private int countElements(String string) {

		if (string == null)
			return 0;

		int count = 0;
		try {
			count = WelderexHelper.parse(string.trim()).getAsJsonArray().size();
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * Parses an ISO-like local time with the same pattern saveThread uses for thread tables. A
	 * trailing Z or z is cut off and the rest is read as UTC; without it the default time zone
	 * applies. Returns null instead of throwing when the text does not match.
	 */
	private Date parseIsoDate(String postTime) {
		boolean utc = postTime.endsWith("Z") || postTime.endsWith("z");
		if (utc)
			postTime = postTime.substring(0, postTime.length() - 1);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:sss");
		if (utc)
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return simpleDateFormat.parse(postTime);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Returns the row with the highest Sequence for the given ExampleId, or null when none
	 * matches. The query allows two rows but only the first is read.
	 */
	public ThumbnailItem findLatestThread(int exmpId, String tableName) {

		// Table name and id are concatenated into the SQL, so tableName must be one of the thread
		// tables created in onCreate.
		String selectQuery = "SELECT * FROM " + tableName + " WHERE "
				+ "ExampleId" + " = " + exmpId + "  ORDER BY "
				+ "Sequence" + " DESC LIMIT " + 2 + " OFFSET "
				+ 0;

		ThumbnailItem item = null;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// Column indexes 0 to 32 follow the declaration order of the thread tables in onCreate,
		// ExampleId first and noVw last; adding or moving a column there shifts every index here
		// and in the two paging readers.
		if (!c.isClosed() && c.moveToFirst()) {

			item = new ThumbnailItem();
			item.setExampleId(c.getInt(0));
			item.setDependentId(c.getInt(1));
			item.setExampleTitle(c.getString(2));
			item.setProfileId(c.getInt(3));
			item.setProfileImage(c.getString(4));
			item.setAuthorName(c.getString(5));
			item.setDescription(c.getString(6));
			item.setThumbnail(c.getString(7));
			// IsTemplate is stored as the text "true" or "false", so it is read back with
			// parseBoolean rather than getInt.
			item.setIsTemplate(Boolean.parseBoolean(c.getString(8)));
			item.setCTyp(c.getString(9));
			item.setEffectoShortName(c.getString(10));
			item.setPostTime(c.getString(11));
			// Flags written as Java booleans come back as 1 or 0, so any positive value counts as
			// true.
			item.setToShowReTweet(c.getInt(12) > 0 ? true : false);
			item.setShowNothing(c.getInt(13) > 0 ? true : false);
			item.setOriginalDate(c.getString(14));
			item.setEffectoProfileId(c.getString(15));
			item.setUniqueLink(c.getString(16));
			item.setContentType(c.getString(17));
			item.setStatus(c.getString(18));
			item.setChannelId(c.getString(19));
			item.setEventId(c.getString(20));
			item.setEventDetailId(c.getString(21));
			item.setCommentCount(c.getString(22));
			item.setLikeCount(c.getString(23));
			item.setLiked(c.getInt(24) > 0 ? true : false);
			item.setParentId(c.getInt(25));
			String thumbnailInfo = c.getString(26);
			item.setThreadInfo(thumbnailInfo);
			// ThreadInfoCount is filled only by this reader; getThreadsPage and getThreadList
			// leave it unset.
			item.setThreadInfoCount(countElements(thumbnailInfo));
			item.setSeen(c.getInt(27) > 0 ? true : false);
			item.setSequence(c.getInt(28));
			item.setImageKey(c.getString(29));
			item.setPublic(c.getInt(30) > 0 ? true : false);
			item.setExtraInfo(c.getString(31));
			item.setViewCount(c.getString(32));

		}
		c.close();
		release(db);

		return item;

	}

	/**
	 * Returns every GroupData row in ascending Sequence, which is the order saveGroups numbered
	 * them in.
	 */
	public ArrayList<ThumbnailItem> getGroups() {
		ArrayList<ThumbnailItem> categories = new ArrayList<ThumbnailItem>();

		String selectQuery = "SELECT * FROM " + GROUPDATA_TABLE + "  ORDER BY "
				+ "Sequence" + " ASC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				ThumbnailItem item = new ThumbnailItem();
				item.setAuthorName(c.getString(0));
				item.setSequence(c.getInt(1));
				item.setChannelId(c.getString(2));
				// Every item from GroupData is flagged with setDw(true), a flag stored per row
				// only for group members.
				item.setDw(true);
				// Rows whose ChannelId is "Add Friends" after trimming are left out of the result.
				if (!c.getString(2).trim().equals("Add Friends"))
					categories.add(item);
			} while (c.moveToNext());
		}

		c.close();
		release(db);
		return categories;

	}

	/**
	 * Pages the ThreadsContent rows of one parent, newest Sequence first, and treats limit as the
	 * end position rather than a page size.
	 */
	public ArrayList<ThumbnailItem> getThreadsPage(int parentId, int offset,
			int limit) {

		ArrayList<ThumbnailItem> catalist = new ArrayList<ThumbnailItem>();

		// The page size is limit minus offset: offset 20 and limit 40 give LIMIT 20 OFFSET 20, the
		// 21st to 40th rows. When limit equals offset the LIMIT is 0 and nothing comes back; a
		// negative LIMIT is treated by SQLite as no bound.
		String selectQuery = "SELECT * FROM " + ITEM_THREADS_TABLE
				+ " WHERE ParentId = " + parentId + "  ORDER BY "
				+ "Sequence" + " DESC LIMIT " + (limit - offset)
				+ " OFFSET " + offset;

		ThumbnailItem item = null;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (!c.isClosed() && c.moveToFirst()) {
			do {
				item = new ThumbnailItem();
				item.setExampleId(c.getInt(0));
				item.setDependentId(c.getInt(1));
				item.setExampleTitle(c.getString(2));
				item.setProfileId(c.getInt(3));
				item.setProfileImage(c.getString(4));
				item.setAuthorName(c.getString(5));
				item.setDescription(c.getString(6));
				item.setThumbnail(c.getString(7));
				item.setIsTemplate(Boolean.parseBoolean(c.getString(8)));
				item.setCTyp(c.getString(9));
				item.setEffectoShortName(c.getString(10));
				item.setPostTime(c.getString(11));
				item.setToShowReTweet(c.getInt(12) > 0 ? true : false);
				item.setShowNothing(c.getInt(13) > 0 ? true : false);
				item.setOriginalDate(c.getString(14));
				item.setEffectoProfileId(c.getString(15));
				item.setUniqueLink(c.getString(16));
				item.setContentType(c.getString(17));
				item.setStatus(c.getString(18));
				item.setChannelId(c.getString(19));
				item.setEventId(c.getString(20));
				item.setEventDetailId(c.getString(21));
				item.setCommentCount(c.getString(22));
				item.setLikeCount(c.getString(23));
				item.setLiked(c.getInt(24) > 0 ? true : false);
				item.setParentId(c.getInt(25));
				String thumbnailInfo = c.getString(26);
				item.setThreadInfo(thumbnailInfo);
				item.setSeen(c.getInt(27) > 0 ? true : false);
				item.setSequence(c.getInt(28));
				item.setImageKey(c.getString(29));
				item.setPublic(c.getInt(30) > 0 ? true : false);
				item.setExtraInfo(c.getString(31));
				item.setViewCount(c.getString(32));
				catalist.add(item);
			} while (c.moveToNext());
		}

		c.close();
		release(db);

		return catalist;

	}

	/**
	 * Pages a table by descending Sequence, using the same offset and end-position convention as
	 * getThreadsPage, so offset 0 and limit 10 return the first ten rows.
	 */
	public ArrayList<ThumbnailItem> getThreadList(String tableName,
			int offset, int limit) {

		ArrayList<ThumbnailItem> categories = new ArrayList<ThumbnailItem>();

		String selectQuery = null;

		if (THREADS_TABLE.equals(tableName) || PUBLIC_THREADS_TABLE.equals(tableName)) {

			selectQuery = "SELECT * FROM " + tableName + "  ORDER BY "
					+ "Sequence" + " DESC LIMIT " + (limit - offset)
					+ " OFFSET " + offset;

		} else {

			selectQuery = "SELECT * FROM " + tableName + " WHERE ParentId" + "="
					+ limit + "  ORDER BY " + " " + "Sequence"
					+ " DESC LIMIT " + (limit - offset) + " OFFSET " + offset;

		}

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				ThumbnailItem item = new ThumbnailItem();
				item.setExampleId(c.getInt(0));
				item.setDependentId(c.getInt(1));
				item.setExampleTitle(c.getString(2));
				item.setProfileId(c.getInt(3));
				item.setProfileImage(c.getString(4));
				item.setAuthorName(c.getString(5));
				item.setDescription(c.getString(6));
				item.setThumbnail(c.getString(7));
				item.setIsTemplate(Boolean.parseBoolean(c.getString(8)));
				item.setCTyp(c.getString(9));
				item.setEffectoShortName(c.getString(10));
				item.setPostTime(c.getString(11));
				item.setToShowReTweet(c.getInt(12) > 0 ? true : false);
				item.setShowNothing(c.getInt(13) > 0 ? true : false);
				item.setOriginalDate(c.getString(14));
				item.setEffectoProfileId(c.getString(15));
				item.setUniqueLink(c.getString(16));
				item.setContentType(c.getString(17));
				item.setStatus(c.getString(18));
				item.setChannelId(c.getString(19));
				item.setEventId(c.getString(20));
				item.setEventDetailId(c.getString(21));
				item.setCommentCount(c.getString(22));
				item.setLikeCount(c.getString(23));
				item.setLiked(c.getInt(24) > 0 ? true : false);
				item.setParentId(c.getInt(25));
				String thumbnailInfo = c.getString(26);
				item.setThreadInfo(thumbnailInfo);
				item.setSeen(c.getInt(27) > 0 ? true : false);
				item.setSequence(c.getInt(28));
				item.setImageKey(c.getString(29));
				item.setPublic(c.getInt(30) > 0 ? true : false);
				item.setExtraInfo(c.getString(31));
				item.setViewCount(c.getString(32));
				categories.add(item);
			} while (c.moveToNext());
		}

		c.close();
		release(db);

		return categories;

	}

	/**
	 * Saves one item into a thread table, first working out a Sequence from its post time so that
	 * newer posts sort first in the readers.
	 */
	public void saveThread(ThumbnailItem item, String tableName) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		Date date = null;

		String postTime = null;
		// the fallback date format depends on the table
		String dateFormat = null;
		// Threads and PublicThreads prefer the item's post timestamp as text and fall back to
		// OriginalDate; other tables use OriginalDate only. The pattern chosen here is used only
		// when the text is not a plain number.
		if (THREADS_TABLE.equals(tableName) || PUBLIC_THREADS_TABLE.equals(tableName)) {
			if (item.getPostTimestamp() != null)
				postTime = item.getPostTimestamp().toString();
			else
				postTime = item.getOriginalDate();
			dateFormat = "yyyy-MM-dd'T'HH:mm:sss";
		} else {
			postTime = item.getOriginalDate();
			dateFormat = "dd MMM yy hh:mm:ss z";
		}

		if (postTime != null) {
			try {
				// Plain digits are taken as milliseconds since the epoch. Any exception, not only
				// a number format error, moves on to pattern parsing, and a failure there leaves
				// date null.
				date = new Date(Long.parseLong(postTime));
			} catch (Exception e1) {
				e1.printStackTrace();
				try {
					// The trailing Z or z is cut off before parsing, because the pattern has no
					// zone letter to match it, and the remaining time is then read as UTC.
					boolean utc = postTime.endsWith("Z") || postTime.endsWith("z");
					if (utc)
						postTime = postTime.substring(0, postTime.length() - 1);

					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							dateFormat);
					if (utc)
						simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					date = simpleDateFormat.parse(postTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

		}

		// Shifting right by 16 divides the millisecond time by 65536 and drops the rest: a time of
		// 131072 ms gives Sequence 2, and any times within the same 65536 ms block share a value.
		// A missing or unparsable date gives 0, which sorts last in the descending readers.
		long sequence = (date != null) ? (date.getTime() >> 16) : 0;

		values.put("ExampleId", item.getExampleId());
		values.put("DependentId", item.getDependentId());
		values.put("ExampleTitle", item.getExampleTitle());
		values.put("ProfileId", item.getProfileId());
		values.put("ProfileImage", item.getProfileImage());
		values.put("AuthorName", item.getAuthorName());
		values.put("Description", item.getDescription());
		values.put("Thumbnail", item.getThumbnail());
		// Written as text so the readers can decode it with parseBoolean.
		values.put("IsTemplate", String.valueOf(item.getIsTemplate()));
		values.put("cTyp", item.getCTyp());
		values.put("EffectoShortName", item.getEffectoShortName());
		values.put("PostTime", item.getPostTime());
		values.put("ToShowReTweet", item.getToShowReTweet());
		values.put("ShowNothig", item.getShowNothing());
		values.put("OriginalDate", item.getOriginalDate());
		values.put("EffectoProfileId", item.getEffectoProfileId());
		values.put("UniqueLink", item.getUniqueLink());
		values.put("ContentType", item.getContentType());
		values.put("Status", item.getStatus());
		values.put("ChannelId", item.getChannelId());
		values.put("eventId", item.getEventId());
		values.put("eventDetailId", item.getEventDetailId());
		values.put("comCnt", item.getCommentCount());
		values.put("noLk", item.getLikeCount());
		values.put("isLiked", item.isLiked());
		values.put("ParentId", item.getParentId());
		values.put("ThreadInfo", item.getThreadInfo());
		values.put("IsSeen", item.isSeen());
		values.put("Sequence", sequence);
		values.put("ImageKey", item.getImageKey());
		values.put("isPublic", item.isPublic());
		values.put("ExtraInfo", item.getExtraInfo());
		values.put("noVw", item.getViewCount());

		// ExampleId is the primary key of the thread tables, so saving an item again replaces the
		// stored row, including its counts and ThreadInfo.
		insertRow(db, tableName, values);

		release(db);

	}

	/**
	 * Saves a member under the given channel. Values are filled only when tableName is
	 * GroupMember, whose key is the pair of ChannelId and groupUserId, so saving the same user in
	 * the same channel again replaces that row.
	 */
	public void saveGroupMember(ThumbnailItem item, String channelId,
			String tableName) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		if (GROUP_MEMBER_TABLE.equals(tableName)) {
			values.put("ChannelId", channelId);
			values.put("groupUserId", item.getProfileId());
			values.put("AuthorName", item.getAuthorName());
			values.put("ProfileImage", item.getProfileImage());
			// Stored as 1 or 0; getGroupMembers treats exactly 1 as true.
			values.put("isDw", item.isDw() ? 1 : 0);
			values.put("ProfileId", item.getEffectoProfileId());
		}

		insertRow(db, tableName, values);

		release(db);

	}

	// clear whole table
	public void clearTable(final String tableName) {
		// Failures of the delete itself are swallowed; the outer catch only deals with errors
		// raised while opening the database.
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			if (db.isOpen()) {
				synchronized (db) {
					try {
						db.execSQL("delete from " + tableName);
					} catch (Exception e) {
					} finally {
						release(db);
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends the groups to GroupData, numbering their Sequence upward from fromPosition. Null or
	 * empty lists do nothing.
	 */
	public void saveGroups(List<ThumbnailItem> categoriesList, int fromPosition) {

		if (categoriesList != null && !categoriesList.isEmpty()) {

			SQLiteDatabase db = this.getWritableDatabase();

			// Negative start positions are clamped to 0.
			if (fromPosition < 0)
				fromPosition = 0;

			for (ThumbnailItem item : categoriesList) {
				ContentValues values = new ContentValues();

				values.put("AuthorName", item.getAuthorName());
				// With fromPosition 5 and three groups, they get Sequence 5, 6 and 7, the order
				// getGroups returns.
				values.put("Sequence", fromPosition++);
				values.put("ChannelId", item.getChannelId());
				values.put("ProfileImage", item.getProfileImage());

				// GroupData has no primary key, so saving a group again adds a second row instead
				// of replacing the first.
				insertRow(db, GROUPDATA_TABLE, values);

			}

		}

	}

	/**
	 * Saves a batch of items through one handle, computing each item's Sequence the same way
	 * saveThread does apart from the date fallback described below.
	 */
	public void saveThreads(List<ThumbnailItem> threadsList, String tableName) {

		if (threadsList != null && !threadsList.isEmpty()) {

			SQLiteDatabase db = this.getWritableDatabase();

			try {

				for (ThumbnailItem item : threadsList) {

					ContentValues values = new ContentValues();

					Date date = null;

					String postTime = null;
					if (THREADS_TABLE.equals(tableName) || PUBLIC_THREADS_TABLE.equals(tableName)) {
						if (item.getPostTimestamp() != null)
							postTime = item.getPostTimestamp().toString();
						else
							postTime = item.getOriginalDate();
					} else {
						postTime = item.getOriginalDate();
					}

					if (postTime != null) {
						try {
							// Unlike saveThread, the fallback here tries the day-month pattern first
							// for every table and keeps any trailing Z for it. Only NumberFormatException leads to
							// it.
							date = new Date(Long.parseLong(postTime));
						} catch (NumberFormatException e1) {

							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
									"dd MMM yy hh:mm:ss z");
							try {
								date = simpleDateFormat.parse(postTime);
							} catch (ParseException e) {
								e.printStackTrace();
								// Thread tables get a second fallback with the ISO-like parser;
								// for other tables a text that fits neither form leaves date null
								// and Sequence 0.
								if (THREADS_TABLE.equals(tableName) || PUBLIC_THREADS_TABLE.equals(tableName))
									date = parseIsoDate(postTime);
							}

						}

					}

					long sequence = (date != null) ? (date.getTime() >> 16) : 0;

					values.put("ExampleId", item.getExampleId());
					values.put("DependentId", item.getDependentId());
					values.put("ExampleTitle", item.getExampleTitle());
					values.put("ProfileId", item.getProfileId());
					values.put("ProfileImage", item.getProfileImage());
					values.put("AuthorName", item.getAuthorName());
					values.put("Description", item.getDescription());
					values.put("Thumbnail", item.getThumbnail());
					values.put("IsTemplate", String.valueOf(item.getIsTemplate()));
					values.put("cTyp", item.getCTyp());
					values.put("EffectoShortName", item.getEffectoShortName());
					values.put("PostTime", item.getPostTime());
					values.put("ToShowReTweet", item.getToShowReTweet());
					values.put("ShowNothig", item.getShowNothing());
					values.put("OriginalDate", item.getOriginalDate());
					values.put("EffectoProfileId", item.getEffectoProfileId());
					values.put("UniqueLink", item.getUniqueLink());
					values.put("ContentType", item.getContentType());
					values.put("Status", item.getStatus());
					values.put("ChannelId", item.getChannelId());
					values.put("eventId", item.getEventId());
					values.put("eventDetailId", item.getEventDetailId());
					values.put("comCnt", item.getCommentCount());
					values.put("noLk", item.getLikeCount());
					values.put("isLiked", item.isLiked());
					values.put("ParentId", item.getParentId());
					values.put("ThreadInfo", item.getThreadInfo());
					values.put("IsSeen", item.isSeen());
					values.put("Sequence", sequence);
					values.put("ImageKey", item.getImageKey());
					values.put("isPublic", item.isPublic());
					values.put("ExtraInfo", item.getExtraInfo());
					values.put("noVw", item.getViewCount());

					insertRow(db, tableName, values);

				}
			} finally {
				release(db);
			}

		}

	}

	/**
	 * Single-item variant of saveThreads for a possibly null item. Its fallback tries only the
	 * day-month pattern, so ISO-like times in thread tables end with Sequence 0 here.
	 */
	public void saveThreadIfPresent(ThumbnailItem item, String tableName) {

		if (item != null) {

			SQLiteDatabase db = this.getWritableDatabase();

			try {

				ContentValues values = new ContentValues();

				Date date = null;

				String postTime = null;
				if (THREADS_TABLE.equals(tableName) || PUBLIC_THREADS_TABLE.equals(tableName)) {
					if (item.getPostTimestamp() != null)
						postTime = item.getPostTimestamp().toString();
					else
						postTime = item.getOriginalDate();
				} else {
					postTime = item.getOriginalDate();
				}

				if (postTime != null) {
					try {
						// Long.parseLong throws only NumberFormatException, which is the one
						// exception caught; a null item never reaches this point.
						date = new Date(Long.parseLong(postTime));
					} catch (NumberFormatException e1) {

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"dd MMM yy hh:mm:ss z");
						try {
							date = simpleDateFormat.parse(postTime);
						} catch (ParseException e) {
							e.printStackTrace();
						}

					}

				}

				long sequence = (date != null) ? (date.getTime() >> 16) : 0;

				values.put("ExampleId", item.getExampleId());
				values.put("DependentId", item.getDependentId());
				values.put("ExampleTitle", item.getExampleTitle());
				values.put("ProfileId", item.getProfileId());
				values.put("ProfileImage", item.getProfileImage());
				values.put("AuthorName", item.getAuthorName());
				values.put("Description", item.getDescription());
				values.put("Thumbnail", item.getThumbnail());
				values.put("IsTemplate", String.valueOf(item.getIsTemplate()));
				values.put("cTyp", item.getCTyp());
				values.put("EffectoShortName", item.getEffectoShortName());
				values.put("PostTime", item.getPostTime());
				values.put("ToShowReTweet", item.getToShowReTweet());
				values.put("ShowNothig", item.getShowNothing());
				values.put("OriginalDate", item.getOriginalDate());
				values.put("EffectoProfileId", item.getEffectoProfileId());
				values.put("UniqueLink", item.getUniqueLink());
				values.put("ContentType", item.getContentType());
				values.put("Status", item.getStatus());
				values.put("ChannelId", item.getChannelId());
				values.put("eventId", item.getEventId());
				values.put("eventDetailId", item.getEventDetailId());
				values.put("comCnt", item.getCommentCount());
				values.put("noLk", item.getLikeCount());
				values.put("isLiked", item.isLiked());
				values.put("ParentId", item.getParentId());
				values.put("ThreadInfo", item.getThreadInfo());
				values.put("IsSeen", item.isSeen());
				values.put("Sequence", sequence);
				values.put("ImageKey", item.getImageKey());
				values.put("isPublic", item.isPublic());
				values.put("ExtraInfo", item.getExtraInfo());
				values.put("noVw", item.getViewCount());

				insertRow(db, tableName, values);

			} finally {
				release(db);
			}

		}

	}

	/**
	 * Writes profiles into tableName with Sequence numbered upward from fromPosition, the order
	 * getProfiles reads them in. Null or empty lists do nothing.
	 */
	public void saveProfiles(List<ThumbnailItem> profilesList,
			String tableName, int fromPosition) {

		if (profilesList != null && !profilesList.isEmpty()) {

			SQLiteDatabase db = this.getWritableDatabase();

			if (fromPosition < 0)
				fromPosition = 0;

			for (ThumbnailItem item : profilesList) {
				ContentValues values = new ContentValues();

				values.put("ProfileId", item.getProfileId());
				values.put("ProfileImage", item.getProfileImage());
				values.put("AuthorName", item.getAuthorName());
				// ShowNothig and isTemplate are stored as "true" or "false" text, which
				// getProfiles decodes with parseBoolean.
				values.put("ShowNothig",
						String.valueOf(item.getShowNothing()));
				// Starting at 0 with two profiles gives Sequence 0 and 1; a negative start is
				// clamped to 0 first.
				values.put("Sequence", fromPosition++);
				values.put("ChannelId", item.getChannelId());
				values.put("isTemplate",
						String.valueOf(item.getIsTemplate()));
				values.put("UniqueName", item.getUniqueName());
				values.put("ExtraInfo", item.getExtraInfo());

				// In ProfileList the key is ProfileId, so a profile saved again replaces its row
				// and takes the new Sequence.
				insertRow(db, tableName, values);

			}

			release(db);

		}

	}

	/**
	 * Deletes one member from one channel and returns true only when at least one row was removed.
	 * The channel is bound as a parameter, and String.valueOf turns a null channel into the text
	 * "null".
	 */
	public boolean removeGroupMember(String channelID, int userId) {

		String where = "ChannelId=? AND groupUserId=" + userId;
		SQLiteDatabase database = this.getWritableDatabase();
		return database.delete(GROUP_MEMBER_TABLE, where,
				new String[] { String.valueOf(channelID) }) > 0;
	}

	/**
	 * Overwrites ThreadInfo for the rows with this ExampleId and returns true whether or not a row
	 * matched; database errors are not caught here.
	 */
	public boolean updateThreadInfo(String tableName, int exid,
			String threadInfo) {

		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.remove("ThreadInfo");
		values.put("ThreadInfo", threadInfo);

		synchronized (database) {

			database.update(tableName, values,
					"ExampleId" + " = ? ",
					new String[] { "" + exid });

		}

		release(database);

		return true;
	}

	/**
	 * Copies the "views" value as text into noVw when the JSON has that key. Always returns true,
	 * whether or not a row matched or the update failed.
	 */
	public boolean updateThreadViews(String tableName, int exid, JSONObject json) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (json.has("views")) {
			values.remove("noVw");
			try {
				values.put("noVw", json.getString("views"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		synchronized (db) {

			try {
				// With no "views" key the values are empty and no update is issued.
				if (values.size() > 0) {
					db.update(tableName, values,
							"ExampleId" + " = ? ",
							new String[] { "" + exid });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		release(db);

		return true;
	}

	/**
	 * Copies any of "comments", "likes" and "isLiked" present in the JSON into the matching
	 * columns of the rows with this ExampleId, leaving the others unchanged.
	 */
	public boolean updateThreadCounts(String tableName, int exid,
			JSONObject json) {

		boolean result = true;

		SQLiteDatabase db = null;

		try {

			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			if (json.has("comments")) {
				values.remove("comCnt");
				try {
					values.put("comCnt",
							json.getString("comments"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json.has("likes")) {
				values.remove("noLk");
				try {
					values.put("noLk", json.getString("likes"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (json.has("isLiked")) {
				values.remove("isLiked");
				try {
					// isLiked is stored as a boolean, which the readers see as 1 or 0.
					values.put("isLiked",
							json.getBoolean("isLiked"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			synchronized (db) {

				try {

					// There is no empty check here: if none of the three keys is present, any
					// exception raised by the update is caught and printed, and result stays true.
					db.update(tableName, values,
							"ExampleId" + " = ? ",
							new String[] { "" + exid });
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			// Only failures outside the inner catches reach this point, such as
			// getWritableDatabase throwing or a null json; they are the one case that returns
			// false.
			result = false;
		} finally {

			if (db != null) {
				release(db);
			}
		}

		return result;
	}

	/**
	 * Deletes every row where the column equals the value. Table and column names are concatenated
	 * into the SQL and the value is bound. Returns true unless execSQL throws.
	 */
	public boolean deleteWhere(String tableName, String columName,
			String columnVal) {

		SQLiteDatabase database = this.getWritableDatabase();

		synchronized (database) {

			String deleteQuery = "DELETE FROM " + tableName + " WHERE "
					+ columName + " = ?";
			database.execSQL(deleteQuery, new Object[] { columnVal });
		}

		release(database);

		return true;
	}

	/**
	 * Returns the ThreadInfo text of the row with this ExampleId, or null when no row matches. Any
	 * read error is swallowed and also gives null.
	 */
	public String getThreadInfo(String tableName, int exmpId) {

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db
				.rawQuery("SELECT " + "ThreadInfo" + " FROM "
						+ tableName + " WHERE " + "ExampleId"
						+ "=?", new String[] { "" + exmpId });

		String info = null;

		try {

			// ExampleId is the primary key, so at most one row can match and the first is the only
			// one.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int index = cursor.getColumnIndex("ThreadInfo");
				info = cursor.getString(index);

			}
		} catch (Exception exs) {

		} finally {
			cursor.close();
			release(db);
		}

		return info;
	}

	/**
	 * Returns all ProfileList rows in ascending Sequence, decoding the text flags written by
	 * saveProfiles.
	 */
	public ArrayList<ThumbnailItem> getProfiles() {
		ArrayList<ThumbnailItem> categories = new ArrayList<ThumbnailItem>();

		String selectQuery = "SELECT * FROM " + PROFILE_TABLE
				+ "  ORDER BY " + "Sequence" + " ASC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				ThumbnailItem item = new ThumbnailItem();
				item.setProfileId(c.getInt(0));
				item.setProfileImage(c.getString(1));
				item.setAuthorName(c.getString(2));
				// Column indexes follow the ProfileList declaration in onCreate: ProfileId,
				// ProfileImage, AuthorName, ShowNothig, Sequence, ChannelId, isTemplate,
				// UniqueName, ExtraInfo.
				item.setShowNothing(Boolean.parseBoolean(c.getString(3)));
				item.setSequence(c.getInt(4));
				item.setChannelId(c.getString(5));
				item.setIsTemplate(Boolean.parseBoolean(c.getString(6)));
				item.setUniqueName(c.getString(7));
				item.setExtraInfo(c.getString(8));

				// This filter checks AuthorName, column 2 of ProfileList, while getGroups checks
				// column 2 of its own table, ChannelId.
				if (!c.getString(2).trim().equals("Add Friends"))
					categories.add(item);
			} while (c.moveToNext());
		}

		c.close();
		release(db);

		return categories;

	}

	/**
	 * Returns the members saved under one channel, in whatever order SQLite yields since the query
	 * has no ORDER BY.
	 */
	public ArrayList<ThumbnailItem> getGroupMembers(String channelId) {

		ArrayList<ThumbnailItem> categories = new ArrayList<ThumbnailItem>();

		String selectQuery = "SELECT * FROM " + GROUP_MEMBER_TABLE + " WHERE "
				+ "ChannelId" + "=?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery,
				new String[] { String.valueOf(channelId) });

		if (c.moveToFirst()) {
			do {
				ThumbnailItem item = new ThumbnailItem();
				// Index 0 is ChannelId, already known from the argument, so reading starts at
				// groupUserId.
				item.setProfileId(c.getInt(1));
				item.setAuthorName(c.getString(2));
				item.setProfileImage(c.getString(3));
				item.setDw(c.getInt(4) == 1 ? true : false);
				item.setEffectoProfileId(c.getString(5));

				categories.add(item);
			} while (c.moveToNext());
		}

		c.close();
		release(db);

		return categories;

	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any increase drops the cached tables and recreates them empty, and no data is carried
		// across versions.
		if (oldVersion < newVersion) {

			// GroupMember is not in the drop list, so its rows survive, and its CREATE TABLE IF
			// NOT EXISTS in onCreate leaves the old table as it was.
			String DROP_TABLE_1 = "DROP TABLE IF EXISTS " + THREADS_TABLE;
			String DROP_TABLE_2 = "DROP TABLE IF EXISTS " + PROFILE_TABLE;
			String DROP_TABLE_3 = "DROP TABLE IF EXISTS " + GROUPDATA_TABLE;
			String DROP_TABLE_4 = "DROP TABLE IF EXISTS "
					+ ITEM_THREADS_TABLE;
			String DROP_TABLE_5 = "DROP TABLE IF EXISTS "
					+ PUBLIC_THREADS_TABLE;

			db.execSQL(DROP_TABLE_1);
			db.execSQL(DROP_TABLE_2);
			db.execSQL(DROP_TABLE_3);
			db.execSQL(DROP_TABLE_4);
			db.execSQL(DROP_TABLE_5);

			onCreate(db);
		}
	}

	/**
	 * Swaps the versions so that onUpgrade's old-less-than-new check passes: going from 21 to 20
	 * calls onUpgrade with 20 and 21 and rebuilds the same tables.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, newVersion, oldVersion);
	}

	/**
	 * Creates the six tables if they are missing. The three thread tables share one 33-column
	 * layout keyed by ExampleId, whose order the positional reads rely on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_2 = "CREATE TABLE IF NOT EXISTS " + PUBLIC_THREADS_TABLE + "("
				+ "ExampleId INTEGER PRIMARY KEY, "
				+ "DependentId INTEGER, "
				+ "ExampleTitle TEXT, "
				+ "ProfileId INTEGER, "
				+ "ProfileImage TEXT, "
				+ "AuthorName TEXT, "
				+ "Description TEXT, "
				+ "Thumbnail TEXT, "
				+ "IsTemplate TEXT, "
				+ "cTyp TEXT, "
				+ "EffectoShortName TEXT, "
				+ "PostTime TEXT, "
				+ "ToShowReTweet TEXT, "
				+ "ShowNothig TEXT, "
				+ "OriginalDate TEXT, "
				+ "EffectoProfileId TEXT, "
				+ "UniqueLink TEXT, "
				+ "ContentType TEXT, "
				+ "Status TEXT, "
				+ "ChannelId TEXT, "
				+ "eventId TEXT, "
				+ "eventDetailId TEXT,  "
				+ "comCnt TEXT, "
				+ "noLk TEXT, "
				+ "isLiked TEXT, "
				+ "ParentId INTEGER, "
				+ "ThreadInfo TEXT, "
				+ "IsSeen TEXT, "
				+ "Sequence INTEGER, "
				+ "ImageKey TEXT, "
				+ "isPublic TEXT, "
				+ "ExtraInfo TEXT, "
				+ "noVw TEXT)";

		String CREATE_1 = "CREATE TABLE IF NOT EXISTS " + THREADS_TABLE + "("
				+ "ExampleId INTEGER PRIMARY KEY, "
				+ "DependentId INTEGER, "
				+ "ExampleTitle TEXT, "
				+ "ProfileId INTEGER, "
				+ "ProfileImage TEXT, "
				+ "AuthorName TEXT, "
				+ "Description TEXT, "
				+ "Thumbnail TEXT, "
				+ "IsTemplate TEXT, "
				+ "cTyp TEXT, "
				+ "EffectoShortName TEXT, "
				+ "PostTime TEXT, "
				+ "ToShowReTweet TEXT, "
				+ "ShowNothig TEXT, "
				+ "OriginalDate TEXT, "
				+ "EffectoProfileId TEXT, "
				+ "UniqueLink TEXT, "
				+ "ContentType TEXT, "
				+ "Status TEXT, "
				+ "ChannelId TEXT, "
				+ "eventId TEXT, "
				+ "eventDetailId TEXT, "
				+ "comCnt TEXT, "
				+ "noLk TEXT, "
				+ "isLiked TEXT, "
				+ "ParentId INTEGER, "
				+ "ThreadInfo TEXT, "
				+ "IsSeen TEXT, "
				+ "Sequence INTEGER, "
				+ "ImageKey TEXT , "
				+ "isPublic TEXT, "
				+ "ExtraInfo TEXT, "
				+ "noVw TEXT)";

		String CREATE_3 = "CREATE TABLE IF NOT EXISTS " + ITEM_THREADS_TABLE + "("
				+ "ExampleId INTEGER PRIMARY KEY, "
				+ "DependentId INTEGER, "
				+ "ExampleTitle TEXT, "
				+ "ProfileId INTEGER, "
				+ "ProfileImage TEXT, "
				+ "AuthorName TEXT, "
				+ "Description TEXT, "
				+ "Thumbnail TEXT, "
				+ "IsTemplate TEXT, "
				+ "cTyp TEXT, "
				+ "EffectoShortName TEXT, "
				+ "PostTime TEXT, "
				+ "ToShowReTweet TEXT, "
				+ "ShowNothig TEXT, "
				+ "OriginalDate TEXT, "
				+ "EffectoProfileId TEXT, "
				+ "UniqueLink TEXT, "
				+ "ContentType TEXT, "
				+ "Status TEXT, "
				+ "ChannelId TEXT, "
				+ "eventId TEXT, "
				+ "eventDetailId TEXT,  "
				+ "comCnt TEXT, "
				+ "noLk TEXT, "
				+ "isLiked TEXT, "
				+ "ParentId INTEGER, "
				+ "ThreadInfo TEXT, "
				+ "IsSeen TEXT, "
				+ "Sequence INTEGER, "
				+ "ImageKey TEXT, "
				+ "isPublic TEXT, "
				+ "ExtraInfo TEXT, "
				+ "noVw TEXT)";

		// ProfileList is keyed by ProfileId, the key the replace in insertRow acts on for
		// profiles.
		String CREATE_4 = "CREATE TABLE IF NOT EXISTS " + PROFILE_TABLE + "("
				+ "ProfileId INTEGER PRIMARY KEY,"
				+ "ProfileImage TEXT, "
				+ "AuthorName TEXT, "
				+ "ShowNothig TEXT, "
				+ "Sequence INTEGER, "
				+ "ChannelId TEXT, "
				+ "isTemplate TEXT , "
				+ "UniqueName TEXT , "
				+ "ExtraInfo TEXT)";

		// GroupData has no primary key, so CONFLICT_REPLACE never triggers for it.
		String CREATE_5 = "CREATE TABLE IF NOT EXISTS " + GROUPDATA_TABLE + "("
				+ "AuthorName TEXT, "
				+ "Sequence INTEGER, "
				+ "ChannelId TEXT, "
				+ "ProfileImage TEXT )";

		// The composite key lets one user belong to many channels while keeping one row per
		// channel and user pair.
		String GROUP_MEMBER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ GROUP_MEMBER_TABLE + "(" + "ChannelId"
				+ " TEXT, "
				+ "groupUserId INTEGER, "
				+ "AuthorName TEXT, "
				+ "ProfileImage TEXT, "
				+ "isDw INTEGER, "
				+ "ProfileId TEXT, " + "PRIMARY KEY("
				+ "ChannelId, "
				+ "groupUserId" + ")" + ")";

		db.execSQL(CREATE_2);
		db.execSQL(CREATE_1);
		db.execSQL(CREATE_3);
		db.execSQL(CREATE_4);
		db.execSQL(CREATE_5);
		db.execSQL(GROUP_MEMBER_TABLE_CREATE);

	}

}
