/*
 * Keeps three SQLite tables in live_streams.db (categories, streams and guide programmes) and
 * reads them back as model lists. Every read goes through the private query helper, which binds
 * the arguments to a raw statement and maps each cursor row. The schema is created at version 1,
 * and onUpgrade changes nothing. EpgFragment reads the streams of one category and then runs one
 * programme query per stream for its time window.
 */
package com.brilavel.fireprotvboxapp.database

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.brilavel.fireprotvboxapp.model.EpgProgrammeModel
import com.brilavel.fireprotvboxapp.model.LiveStreamCategoryIdDBModel
import com.brilavel.fireprotvboxapp.model.LiveStreamModel
import com.brilavel.fireprotvboxapp.utils.AppConst

/** The live categories, streams and programme guide; nothing here downloads them. */
class LiveStreamDBHandler(context: Context) : SQLiteOpenHelper(context, "live_streams.db", null, 1) {

    /**
     * Every column is TEXT except epg start and stop, which hold epoch milliseconds as INTEGER.
     * The tables have no keys or indexes, so duplicate rows are stored as given.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE live_categories(category_id TEXT, category_name TEXT)")
        db.execSQL("CREATE TABLE live_streams(stream_id TEXT, name TEXT, stream_type TEXT, category_id TEXT, epg_channel_id TEXT, stream_url TEXT)")
        db.execSQL("CREATE TABLE epg(channel_id TEXT, start INTEGER, stop INTEGER, title TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Each call fetches readableDatabase, adds one mapped item per row to a new ArrayList, and
     * closes the cursor through use even if the mapper throws. No rows give an empty list.
     */
    private fun <T> query(sql: String, args: List<String>, row: (Cursor) -> T) = ArrayList<T>().apply {
        readableDatabase.rawQuery(sql, args.toTypedArray()).use { while (it.moveToNext()) add(row(it)) }
    }

    /** Each live category, in the order stored, counting its live streams. */
    val allliveCategories: ArrayList<LiveStreamCategoryIdDBModel>
        get() = query(
            "SELECT category_id, category_name, (SELECT COUNT(*) FROM live_streams s " +
                "WHERE s.category_id = c.category_id AND s.stream_type = ?) FROM live_categories c", listOf("live")
        ) {
            // Column 2 comes from the correlated subquery: the number of streams in this category
            // whose type is the bound "live". For example, News with two live streams and one
            // movie counts 2.
            LiveStreamCategoryIdDBModel().apply {
                liveStreamCategoryID = it.getString(0)
                liveStreamCategoryName = it.getString(1)
                liveStreamCounter = it.getInt(2)
            }
        }

    /**
     * Counts the rows whose stream_type equals type; the Long result is narrowed to Int.
     */
    fun getStreamsCount(type: String): Int =
        DatabaseUtils.queryNumEntries(readableDatabase, "live_streams", "stream_type = ?", arrayOf(type)).toInt()

    /** The live streams of a category: "0" all of them, "-1" the favourites, else by category_id. */
    fun getLiveStreams(categoryId: String?): ArrayList<LiveStreamModel> {
        // The favourites are read when the method is called, so changes to
        // AppConst.liveFavouritesList apply to the next load.
        val favourites = AppConst.liveFavouritesList
        // Builds an extra WHERE clause and its bound values. "0" adds nothing. "-1" adds one
        // placeholder per favourite, so two favourites give "stream_id IN (?,?)". Any other id,
        // including null (bound as the text "null"), filters on category_id.
        val (filter, args) = when (categoryId) {
            "0" -> "" to listOf()
            "-1" -> " AND stream_id IN (${favourites.joinToString(",") { "?" }})" to favourites
            else -> " AND category_id = ?" to listOf(categoryId.toString())
        }
        // "live" is bound first because its placeholder comes first, so the filter's values follow
        // it in order.
        return query("SELECT name, epg_channel_id, stream_url FROM live_streams WHERE stream_type = ?$filter", listOf("live") + args) {
            LiveStreamModel(it.getString(0), it.getString(1), it.getString(2))
        }
    }

    /** A channel's programmes that overlap [from, to), in start order. */
    fun getProgrammes(channelId: String?, from: Long, to: Long) = query(
        "SELECT start, stop, title FROM epg WHERE channel_id = ? AND start < ? AND stop > ? ORDER BY start",
        listOf(channelId.toString(), to.toString(), from.toString())
    ) { EpgProgrammeModel(it.getLong(0), it.getLong(1), it.getString(2)) }
}
