/*
 * Keeps a filter selection as lists of Conditions, each a title plus a value, keyed by the TYPE_
 * category strings, together with an optional keyword. The constructor fixes which categories
 * exist; the rating category is added only when Utils.supportEditRating() is true at that moment.
 * Callers add, remove or clear conditions per category. They then read them back as comma-joined
 * display titles or values, or as JSON arrays that createVersion2FilterParams and
 * addMetadataParams pack into key/value request parameters. Every category list is handed out
 * live, so changes made through a returned list change the filter itself.
 */
package com.zalvono.dsvideo.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FilterData implements Serializable {
    public final static String TYPE_ACTOR = "actor";
    public final static String TYPE_DIRECTOR = "director";
    public final static String TYPE_WRITER = "writer";
    public final static String TYPE_GENRE = "genre";
    public final static String TYPE_YEAR = "year";
    public final static String TYPE_DATE = "date";
    public final static String TYPE_CHANNEL_NAME = "channel_name";
    public final static String TYPE_RESOLUTION = "resolution";
    public final static String TYPE_WATCH_STATUS = "watchedstatus";
    public final static String TYPE_FILE_COUNT = "filecount";
    public static final String TYPE_TITLE = "title";
    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_DUATION = "duration";
    public final static String TYPE_RATING = "rating";
    public final static String TYPE_CERTIFICATE = "certificate";

    public final static String SEPARATOR = ",";
    /**
     * Caps only the titles joined by getTitleString; getValues and the JSON output include every
     * condition.
     */
    public final static int MAX_DISPLAY_ITEMS = 100;

    public enum FilterSelectMode {
        SINGLE,
        MULTIPLE
    }

    /**
     * Only the constructor calls setSelectMultiple, and it passes true, so instances run in
     * MULTIPLE mode. The SINGLE branches in addCondition and addAllConditionInCategory matter only
     * if that call changes.
     */
    private FilterSelectMode mFilterSelectMode = FilterSelectMode.SINGLE;
    /**
     * The key set is fixed after construction. A key that is not registered makes
     * getFilterByCategory return null, which the add, remove, exist and clear methods ignore.
     */
    private Map<String,List<Condition>> mFilters = null;
    private String mKeyword;

    public FilterData() {
        setSelectMultiple(true);
        mFilters = new HashMap<>();
        mFilters.put(TYPE_ACTOR, new ArrayList<Condition>());
        mFilters.put(TYPE_DIRECTOR, new ArrayList<Condition>());
        mFilters.put(TYPE_WRITER, new ArrayList<Condition>());
        mFilters.put(TYPE_GENRE, new ArrayList<Condition>());
        mFilters.put(TYPE_YEAR, new ArrayList<Condition>());
        mFilters.put(TYPE_DATE, new ArrayList<Condition>());
        mFilters.put(TYPE_CHANNEL_NAME, new ArrayList<Condition>());
        mFilters.put(TYPE_TITLE, new ArrayList<Condition>());
        mFilters.put(TYPE_RESOLUTION, new ArrayList<Condition>());
        mFilters.put(TYPE_WATCH_STATUS, new ArrayList<Condition>());
        mFilters.put(TYPE_FILE_COUNT, new ArrayList<Condition>());
        mFilters.put(TYPE_CONTAINER, new ArrayList<Condition>());
        mFilters.put(TYPE_DUATION, new ArrayList<Condition>());
        mFilters.put(TYPE_CERTIFICATE, new ArrayList<Condition>());

        if (Utils.supportEditRating()) {
            mFilters.put(TYPE_RATING, new ArrayList<Condition>());
        }
    }

    private void setSelectMultiple(boolean multiple) {
        if (multiple) {
            mFilterSelectMode = FilterSelectMode.MULTIPLE;
        } else {
            mFilterSelectMode = FilterSelectMode.SINGLE;
        }
    }

    public boolean isMultiple() {
        return mFilterSelectMode == FilterSelectMode.MULTIPLE;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    public String getKeyword() {
        return mKeyword;
    }

    /**
     * True when the keyword is non-null and non-empty, or when at least one category holds a
     * condition.
     */
    public boolean hasAnyConditionOrKeyword() {
        return !TextUtils.isEmpty(mKeyword) || hasAnyCondition();
    }

    public boolean hasAnyCondition() {
        for (List<Condition> conditions : mFilters.values()) {
            if (conditions.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The condition is added without checking for duplicates, so adding the same title twice keeps
     * both. The list is then re-sorted by title: adding "Drama" to ["Action", "Comedy"] gives
     * ["Action", "Comedy", "Drama"]. An unregistered category is silently skipped.
     */
    public void addCondition(String filter, Condition condition) {
        List<Condition> conditions = getFilterByCategory(filter);
        if (conditions != null) {
            if (mFilterSelectMode == FilterSelectMode.SINGLE) {
                conditions.clear();
            }
            conditions.add(condition);
            Collections.sort(conditions);
        }
    }

    /**
     * Matching is by title only, and the value is ignored. Only the first match is removed.
     * Returning right after the removal matters, because continuing the for-each over a modified
     * ArrayList would throw ConcurrentModificationException.
     */
    public void removeCondition(String type, Condition condition) {
        List<Condition> conditions = getFilterByCategory(type);
        if (conditions != null) {
            for (Condition c : conditions) {
                if (condition.isSameCondition(c)) {
                    conditions.remove(c);
                    return;
                }
            }
        }
    }

    /**
     * Checks by title only; returns false for an unregistered category.
     */
    public boolean isConditionExist(String type, String title) {
        List<Condition> conditions = getFilterByCategory(type);
        if (conditions != null) {
            for (Condition c : conditions) {
                if (c.isSameCondition(title))
                    return true;
            }
        }
        return false;
    }

    /**
     * The category is emptied first. In MULTIPLE mode, data is appended in the order given and not
     * re-sorted. In SINGLE mode the category is left empty. The return value is the live list, or
     * null for an unregistered category.
     */
    public List<Condition> addAllConditionInCategory(String filter, List<Condition> data) {
        List<Condition> conditions = clearAllConditionInCategory(filter);
        if (conditions != null && mFilterSelectMode == FilterSelectMode.MULTIPLE) {
            conditions.addAll(data);
            return conditions;
        }
        return conditions;
    }

    /**
     * Returns the live, now empty list, or null when the category is not registered.
     */
    public List<Condition> clearAllConditionInCategory(String filter) {
        List<Condition> conditions = getFilterByCategory(filter);
        if (conditions != null) {
            conditions.clear();
        }

        return conditions;
    }

    public void resetFilters() {
        for (List<Condition> conditions : mFilters.values()) {
            conditions.clear();
        }
    }

    /**
     * Joins at most MAX_DISPLAY_ITEMS titles with commas. For example, conditions titled "Action"
     * and "" give "Action," followed by the localized unknown string. The type must be a
     * registered category, because the list is iterated without a null check.
     */
    public String getTitleString(String type) {
        List<String> titles = getDisplayTitles(getFilterByCategory(type));
        return StringUtils.join(titles, SEPARATOR);
    }

    /**
     * Joins String.valueOf of each value. Values 2001 and 2003 give "2001,2003", and an empty
     * category gives "". The type must be registered.
     */
    public String getValueString(String type) {
        String valueString = StringUtils.join(getValues(getFilterByCategory(type)), SEPARATOR);
        return valueString;
    }

    public List<Object> getValues(String type) {
        return getValues(getFilterByCategory(type));
    }

    /**
     * Gson serializes the values in list order. Integer values 1 and 2 give "[1,2]", and an empty
     * category gives "[]".
     */
    public String getValueJsonArray(String type) {
        List<Object> values = getValues(type);
        Gson gson = new Gson();
        return gson.toJson(values);
    }

    public List<Condition> getFilterByCategory(String type) {
        return mFilters.get(type);
    }

    private List<Object> getValues(List<Condition> conditions) {
        List<Object> values = new ArrayList<>();
        for (Condition condition : conditions) {
            values.add(condition.getValue());
        }
        return values;
    }

    private List<String> getDisplayTitles(List<Condition> conditions) {
        List<String> displays = new ArrayList<>();
        // Takes the smaller of the list size and MAX_DISPLAY_ITEMS, so 150 conditions yield 100
        // titles.
        int endIndex = conditions.size() < MAX_DISPLAY_ITEMS ? conditions.size() : MAX_DISPLAY_ITEMS;
        for (int i = 0; i < endIndex; i++) {
            String title = conditions.get(i).getTitle();
            // Both an empty title and the literal "0" are shown as the localized "unknown" string.
            if (TextUtils.isEmpty(title) || title.equals("0")) {
                title = App.getContext().getResources().getString(R.string.unknown);
            }
            displays.add(title);
        }
        return displays;
    }

    /**
     * Every non-rating category is always sent, as "[]" when it is empty. Rating follows
     * Utils.supportEditRating() at call time. The keyword is added under "keyword" only when it is
     * non-empty.
     */
    public List<BasicKeyValuePair> createVersion2FilterParams() {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair(TYPE_ACTOR, getValueJsonArray(TYPE_ACTOR)));
        params.add(new BasicKeyValuePair(TYPE_DIRECTOR, getValueJsonArray(TYPE_DIRECTOR)));
        params.add(new BasicKeyValuePair(TYPE_WRITER, getValueJsonArray(TYPE_WRITER)));
        params.add(new BasicKeyValuePair(TYPE_GENRE, getValueJsonArray(TYPE_GENRE)));
        params.add(new BasicKeyValuePair(TYPE_YEAR, getValueJsonArray(TYPE_YEAR)));
        params.add(new BasicKeyValuePair(TYPE_DATE, getValueJsonArray(TYPE_DATE)));
        params.add(new BasicKeyValuePair(TYPE_CHANNEL_NAME, getValueJsonArray(TYPE_CHANNEL_NAME)));
        params.add(new BasicKeyValuePair(TYPE_TITLE, getValueJsonArray(TYPE_TITLE)));
        params.add(new BasicKeyValuePair(TYPE_RESOLUTION, getValueJsonArray(TYPE_RESOLUTION)));
        params.add(new BasicKeyValuePair(TYPE_WATCH_STATUS, getValueJsonArray(TYPE_WATCH_STATUS)));
        params.add(new BasicKeyValuePair(TYPE_FILE_COUNT, getValueJsonArray(TYPE_FILE_COUNT)));
        params.add(new BasicKeyValuePair(TYPE_CONTAINER, getValueJsonArray(TYPE_CONTAINER)));
        params.add(new BasicKeyValuePair(TYPE_DUATION, getValueJsonArray(TYPE_DUATION)));
        params.add(new BasicKeyValuePair(TYPE_CERTIFICATE, getValueJsonArray(TYPE_CERTIFICATE)));

        if (Utils.supportEditRating()) {
            params.add(new BasicKeyValuePair(TYPE_RATING, getValueJsonArray(TYPE_RATING)));
        }

        if (!TextUtils.isEmpty(getKeyword())) {
            params.add(new BasicKeyValuePair("keyword", getKeyword()));
        }
        return params;
    }

    /**
     * Appends to the caller's list the same parameters as createVersion2FilterParams, except the
     * one category whose key equals metadata. A null or unregistered metadata value excludes
     * nothing.
     */
    public static void addMetadataParams(List<BasicKeyValuePair> params, String metadata, FilterData fd) {
        if (!TYPE_ACTOR.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_ACTOR, fd.getValueJsonArray(TYPE_ACTOR)));
        }
        if (!TYPE_DIRECTOR.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_DIRECTOR, fd.getValueJsonArray(TYPE_DIRECTOR)));
        }
        if (!TYPE_WRITER.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_WRITER, fd.getValueJsonArray(TYPE_WRITER)));
        }
        if (!TYPE_GENRE.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_GENRE, fd.getValueJsonArray(TYPE_GENRE)));
        }
        if (!TYPE_YEAR.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_YEAR, fd.getValueJsonArray(TYPE_YEAR)));
        }
        if (!TYPE_DATE.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_DATE, fd.getValueJsonArray(TYPE_DATE)));
        }
        if (!TYPE_CHANNEL_NAME.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_CHANNEL_NAME, fd.getValueJsonArray(TYPE_CHANNEL_NAME)));
        }
        if (!TYPE_TITLE.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_TITLE, fd.getValueJsonArray(TYPE_TITLE)));
        }
        if (!TYPE_RESOLUTION.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_RESOLUTION, fd.getValueJsonArray(TYPE_RESOLUTION)));
        }
        if (!TYPE_WATCH_STATUS.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_WATCH_STATUS, fd.getValueJsonArray(TYPE_WATCH_STATUS)));
        }
        if (!TYPE_FILE_COUNT.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_FILE_COUNT, fd.getValueJsonArray(TYPE_FILE_COUNT)));
        }
        if (!TYPE_CONTAINER.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_CONTAINER, fd.getValueJsonArray(TYPE_CONTAINER)));
        }
        if (!TYPE_DUATION.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_DUATION, fd.getValueJsonArray(TYPE_DUATION)));
        }
        if (!TYPE_CERTIFICATE.equals(metadata)) {
            params.add(new BasicKeyValuePair(TYPE_CERTIFICATE, fd.getValueJsonArray(TYPE_CERTIFICATE)));
        }

        if (Utils.supportEditRating()) {
            if (!TYPE_RATING.equals(metadata)) {
                params.add(new BasicKeyValuePair(TYPE_RATING, fd.getValueJsonArray(TYPE_RATING)));
            }
        }

        if (!TextUtils.isEmpty(fd.getKeyword())) {
            params.add(new BasicKeyValuePair("keyword", fd.getKeyword()));
        }
    }

    /**
     * Conditions are ordered and matched by title alone; the value is only carried through to
     * getValues and the JSON output. Two conditions with the same title and different values count
     * as the same.
     */
    public static class Condition implements Comparable<Condition>, Serializable{
        String title;
        Object value;

        public Condition(String title, Object value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public int compareTo(Condition another) {
            return this.title.compareTo(another.getTitle());
        }

        public boolean isSameCondition(Condition condition) {
            return this.isSameCondition(condition.getTitle());
        }

        public boolean isSameCondition(String title) {
            return this.title.equals(title);
        }
    }
}
