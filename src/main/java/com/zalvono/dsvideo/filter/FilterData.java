/*
 * Keeps the video-list filter state: for each video category a list of Condition entries (display
 * title plus request value) sorted by title, a free-text keyword, and a single or multiple
 * selection mode fixed at construction. Conditions enter through addCondition or
 * addAllConditionInCategory, and in single mode a category holds at most one entry. The lists are
 * read back as comma-joined titles for display, or as request parameters: comma-joined values
 * (version 1) or one JSON array per category (version 2). Being Serializable lets it be stored in
 * a Bundle, so every Condition value must be Serializable too.
 */
package com.zalvono.dsvideo.filter;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FilterData implements Serializable {
    /**
     * Delimiter for getTitleString and getValueString, and so for every version 1 request
     * parameter.
     */
    public static final String SEPARATOR = ",";

    public enum FilterSelectMode {
        SINGLE,
        MULTIPLE
    }

    private FilterSelectMode mFilterSelectMode = FilterSelectMode.SINGLE;
    /**
     * Only the categories put in by the constructor have a list; for any other key
     * getFilterByCategory returns null, which the mutating methods check for and skip.
     */
    private final Map<Common.VideoCategory, List<Condition>> mFilters;
    private String mKeyword;

    /**
     * A selectCount of 2 or more gives MULTIPLE; anything lower, including 0 or negatives, gives
     * SINGLE. Each category gets an empty list up front; RATING gets one only when
     * Utils.isSupportEditRating() is true, the same check createVersion2FilterParams makes before
     * reading it.
     */
    public FilterData(int selectCount) {
        setSelectMultiple(selectCount >= 2);
        mFilters = new HashMap<>();
        mFilters.put(Common.VideoCategory.ACTOR, new ArrayList<>());
        mFilters.put(Common.VideoCategory.DIRECTOR, new ArrayList<>());
        mFilters.put(Common.VideoCategory.WRITER, new ArrayList<>());
        mFilters.put(Common.VideoCategory.GENRE, new ArrayList<>());
        mFilters.put(Common.VideoCategory.YEAR, new ArrayList<>());
        mFilters.put(Common.VideoCategory.DATE, new ArrayList<>());
        mFilters.put(Common.VideoCategory.CHANNELNAME, new ArrayList<>());
        mFilters.put(Common.VideoCategory.TITLE, new ArrayList<>());
        mFilters.put(Common.VideoCategory.RESOLUTION, new ArrayList<>());
        mFilters.put(Common.VideoCategory.WATCH_STATUS, new ArrayList<>());
        mFilters.put(Common.VideoCategory.FILE_COUNT, new ArrayList<>());
        mFilters.put(Common.VideoCategory.CONTAINER, new ArrayList<>());
        mFilters.put(Common.VideoCategory.DUATION, new ArrayList<>());
        mFilters.put(Common.VideoCategory.CERTIFICATE, new ArrayList<>());
        if (Utils.isSupportEditRating()) {
            mFilters.put(Common.VideoCategory.RATING, new ArrayList<>());
        }
    }

    private void setSelectMultiple(boolean isSelectMultiple) {
        if (isSelectMultiple) {
            mFilterSelectMode = FilterSelectMode.MULTIPLE;
        } else {
            mFilterSelectMode = FilterSelectMode.SINGLE;
        }
    }

    public boolean isMultiple() {
        return (mFilterSelectMode == FilterSelectMode.MULTIPLE);
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public boolean hasAnyConditionOrKeyword() {
        // TextUtils.isEmpty treats null and "" alike, so an unset keyword counts as no keyword.
        return !TextUtils.isEmpty(mKeyword) || hasAnyCondition();
    }

    public boolean hasAnyCondition() {
        // Returns at the first non-empty list; right after construction or resetFilters every list
        // is empty and the result is false.
        Collection<List<Condition>> filtersList = mFilters.values();
        Iterator<List<Condition>> iterator = filtersList.iterator();
        while (iterator.hasNext()) {
            List<Condition> conditions = iterator.next();
            if (conditions.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * In SINGLE mode the list is cleared first, so the new condition replaces the old one; in
     * MULTIPLE mode it is appended without checking titles, so adding one title twice keeps two
     * entries. Sorting after each add keeps title order, e.g. adding "Drama" then "Action" leaves
     * [Action, Drama].
     */
    public void addCondition(Common.VideoCategory category, Condition condition) {
        List<Condition> filterList = getFilterByCategory(category);
        if (filterList != null) {
            if (mFilterSelectMode == FilterSelectMode.SINGLE) {
                filterList.clear();
            }
            filterList.add(condition);
            Collections.sort(filterList);
        }
    }

    /**
     * Matches by title only, so the passed condition need not be the stored object.
     */
    public void removeCondition(Common.VideoCategory category, Condition condition) {
        List<Condition> filterList = getFilterByCategory(category);
        if (filterList != null) {
            Iterator<Condition> iterator = filterList.iterator();

            while(iterator.hasNext()){
                Condition c = iterator.next();
                if (condition.isSameCondition(c)) {
                    // remove(c) drops the stored object found by the loop; the break right after
                    // is needed because the list was changed outside the iterator, and calling
                    // next() again would throw ConcurrentModificationException. Only the first
                    // title match is removed.
                    filterList.remove(c);
                    break;
                }
            }
        }
    }

    /**
     * Exact, case-sensitive title match; a category without a list gives false.
     */
    public boolean isConditionExist(Common.VideoCategory category, String title) {
        List<Condition> filterList = getFilterByCategory(category);
        if (filterList != null) {
            for (Condition condition : filterList) {
                if (condition.isSameCondition(title)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the category's conditions with the given ones, but in SINGLE mode the given
     * conditions are dropped and the category is left empty. The returned list is the live one
     * from the map (or null), so changing it changes this filter.
     */
    public List<Condition> addAllConditionInCategory(Common.VideoCategory category, List<Condition> conditions) {
        // remove conditions in category.
        List<Condition> filterList = clearAllConditionInCategory(category);
        if (filterList != null && mFilterSelectMode == FilterSelectMode.MULTIPLE) {
            for (Condition condition : conditions) {
                filterList.add(condition);
            }
            Collections.sort(filterList);
        }

        return filterList;
    }

    public List<Condition> clearAllConditionInCategory(Common.VideoCategory category) {
        List<Condition> filterList = getFilterByCategory(category);
        if (filterList != null) {
            filterList.clear();
        }

        return filterList;
    }

    /**
     * Empties every list but keeps the keys and the keyword, so hasAnyConditionOrKeyword can still
     * be true afterwards.
     */
    public void resetFilters() {
        Collection<List<Condition>> lists = mFilters.values();
        for (List<Condition> list : lists) {
            list.clear();
        }
    }

    /**
     * E.g. titles "Action" and "Drama" give "Action,Drama"; an empty list gives an empty string.
     */
    public String getTitleString(Common.VideoCategory category) {
        List<String> titles = getDisplaytitles(getFilterByCategory(category));
        return StringUtils.join(titles, SEPARATOR);
    }

    /**
     * Values are joined by their string form, e.g. 2010 and 2012 give "2010,2012".
     */
    public String getValueString(Common.VideoCategory category) {
        List<Object> values = getValues(getFilterByCategory(category));
        return StringUtils.join(values, SEPARATOR);
    }

    public List<Object> getValues(Common.VideoCategory category) {
        return getValues(getFilterByCategory(category));
    }

    /**
     * Gson writes a JSON array: no conditions give "[]", integers 2010 and 2012 give
     * "[2010,2012]", strings are quoted.
     */
    public String getValueJsonArray(Common.VideoCategory category) {
        List<Object> values = getValues(category);
        return new Gson().toJson(values);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Condition> getFilterByCategory(Common.VideoCategory category) {
        return mFilters.get(category);
    }

    private List<Object> getValues(List<Condition> conditions) {
        List<Object> values = new ArrayList<>();
        for (Condition condition : conditions) {
            values.add(condition.getValue());
        }
        return values;
    }

    private List<String> getDisplaytitles(List<Condition> conditions) {
        List<String> titles = new ArrayList<>();
        for (Condition condition : conditions) {
            String title = condition.getTitle();
            // A title that is null, empty or exactly "0" is displayed as the localized unknown
            // text; the stored title is left unchanged.
            if (TextUtils.isEmpty(title) || title.equals("0")) {
                Context context = App.getContext();
                title = context.getResources().getString(R.string.unknown);
            }
            titles.add(title);
        }
        return titles;
    }

    /**
     * Sends only the actor, director, writer, genre, year, date, channel and title categories,
     * each as a comma-joined value string and only when non-empty, so an empty filter gives an
     * empty list. The keyword is not sent here.
     */
    public List<BasicKeyValuePair> createVersion1FilterParams() {
        List<BasicKeyValuePair> params = new ArrayList<>();
        String actor = getValueString(Common.VideoCategory.ACTOR);
        if (!TextUtils.isEmpty(actor)) {
            params.add(new BasicKeyValuePair("actor", actor));
        }

        String director = getValueString(Common.VideoCategory.DIRECTOR);
        if (!TextUtils.isEmpty(director)) {
            params.add(new BasicKeyValuePair("director", director));
        }

        String writer = getValueString(Common.VideoCategory.WRITER);
        if (!TextUtils.isEmpty(writer)) {
            params.add(new BasicKeyValuePair("writer", writer));
        }

        String genre = getValueString(Common.VideoCategory.GENRE);
        if (!TextUtils.isEmpty(genre)) {
            params.add(new BasicKeyValuePair("genre", genre));
        }

        String year = getValueString(Common.VideoCategory.YEAR);
        if (!TextUtils.isEmpty(year)) {
            params.add(new BasicKeyValuePair("year", year));
        }

        String date = getValueString(Common.VideoCategory.DATE);
        if (!TextUtils.isEmpty(date)) {
            params.add(new BasicKeyValuePair("date", date));
        }

        String channelName = getValueString(Common.VideoCategory.CHANNELNAME);
        if (!TextUtils.isEmpty(channelName)) {
            params.add(new BasicKeyValuePair("channelname", channelName));
        }

        String title = getValueString(Common.VideoCategory.TITLE);
        if (!TextUtils.isEmpty(title)) {
            params.add(new BasicKeyValuePair("title", title));
        }
        return params;
    }

    /**
     * Unlike version 1, every listed category is sent even when empty (as "[]"), values are JSON
     * arrays, and the channel key is channel_name rather than channelname. Rating is added only
     * under the same check that created its list; the keyword only when non-empty.
     */
    public List<BasicKeyValuePair> createVersion2FilterParams() {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("actor", getValueJsonArray(Common.VideoCategory.ACTOR)));
        params.add(new BasicKeyValuePair("director", getValueJsonArray(Common.VideoCategory.DIRECTOR)));
        params.add(new BasicKeyValuePair("writer", getValueJsonArray(Common.VideoCategory.WRITER)));
        params.add(new BasicKeyValuePair("genre", getValueJsonArray(Common.VideoCategory.GENRE)));
        params.add(new BasicKeyValuePair("year", getValueJsonArray(Common.VideoCategory.YEAR)));
        params.add(new BasicKeyValuePair("date", getValueJsonArray(Common.VideoCategory.DATE)));
        params.add(new BasicKeyValuePair("channel_name", getValueJsonArray(Common.VideoCategory.CHANNELNAME)));
        params.add(new BasicKeyValuePair("title", getValueJsonArray(Common.VideoCategory.TITLE)));
        params.add(new BasicKeyValuePair("resolution", getValueJsonArray(Common.VideoCategory.RESOLUTION)));
        params.add(new BasicKeyValuePair("watchedstatus", getValueJsonArray(Common.VideoCategory.WATCH_STATUS)));
        params.add(new BasicKeyValuePair("filecount", getValueJsonArray(Common.VideoCategory.FILE_COUNT)));
        params.add(new BasicKeyValuePair("container", getValueJsonArray(Common.VideoCategory.CONTAINER)));
        params.add(new BasicKeyValuePair("duration", getValueJsonArray(Common.VideoCategory.DUATION)));
        params.add(new BasicKeyValuePair("certificate", getValueJsonArray(Common.VideoCategory.CERTIFICATE)));
        if (Utils.isSupportEditRating()) {
            params.add(new BasicKeyValuePair("rating", getValueJsonArray(Common.VideoCategory.RATING)));
        }
        if (!TextUtils.isEmpty(getKeyword())) {
            params.add(new BasicKeyValuePair("keyword", getKeyword()));
        }
        return params;
    }

    /**
     * The title is what users see and what ordering and isSameCondition use; the value is what
     * goes into requests.
     */
    public static class Condition implements Comparable<Condition>, Serializable {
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
            // String.compareTo compares UTF-16 code units, so ordering is case-sensitive: "Zed"
            // sorts before "abc".
            return title.compareTo(another.getTitle());
        }

        public boolean isSameCondition(Condition condition) {
            return isSameCondition(condition.getTitle());
        }

        public boolean isSameCondition(String title) {
            // Values are ignored; two conditions with equal titles count as the same.
            return this.title.equals(title);
        }
    }
}
