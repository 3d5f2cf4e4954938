/*
 * Tests FilterData directly, without a host run. Each test builds a filter for a server version,
 * adds and removes conditions, and reads the request parameters from createVersion1FilterParams or
 * createVersion2FilterParams. params() turns those pairs into a map keyed by parameter name.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.filter.FilterData.Condition;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The filter's rules (FilterData): a version 1 server takes one condition a category, sent as
 * plain values and only for categories with one; a version 2 server takes several, sent as JSON
 * arrays for every category, with the keyword when there is one; reset keeps the keyword.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterDataTest {

    @Test
    public void versionOneKeepsOneConditionAndSendsOnlySetCategories() {
        // Version 1 keeps one condition per category, so the second GENRE condition replaces
        // Drama. Map.of equality also proves that the keyword is not sent and that genre is the
        // only key.
        FilterData filter = new FilterData(1);
        filter.addCondition(Common.VideoCategory.GENRE, new Condition("Drama", "Drama"));
        filter.addCondition(Common.VideoCategory.GENRE, new Condition("Music", "Music"));
        filter.setKeyword("harbor");
        assertFalse(filter.isMultiple());
        assertEquals(Map.of("genre", "Music"), params(filter.createVersion1FilterParams()));
    }

    @Test
    public void versionTwoKeepsSeveralAndSendsEveryCategory() {
        // The filter here is built with server version 3, yet it is read through the version 2
        // parameters.
        FilterData filter = new FilterData(3);
        filter.addCondition(Common.VideoCategory.GENRE, new Condition("Music", "Music"));
        filter.addCondition(Common.VideoCategory.GENRE, new Condition("Drama", "Drama"));
        filter.addCondition(Common.VideoCategory.YEAR, new Condition("2019", "2019"));
        // The removed condition carries a null second value, and the year still ends up empty.
        filter.removeCondition(Common.VideoCategory.YEAR, new Condition("2019", null));
        Map<String, String> params = params(filter.createVersion2FilterParams());
        // Drama comes first in the array even though Music was added first.
        assertEquals("[\"Drama\",\"Music\"]", params.get("genre"));
        assertEquals("[]", params.get("year"));
        assertEquals("[]", params.get("watchedstatus"));
        assertFalse(params.containsKey("keyword"));

        filter.setKeyword("holt");
        // Reset empties every category but keeps the keyword, so the keyword is sent alongside
        // empty arrays.
        filter.resetFilters();
        params = params(filter.createVersion2FilterParams());
        assertEquals("[]", params.get("genre"));
        assertEquals("holt", params.get("keyword"));
        assertTrue(filter.hasAnyConditionOrKeyword() && !filter.hasAnyCondition());
    }

    /**
     * If two pairs share a name, the later one overwrites the earlier. LinkedHashMap keeps the
     * order of first insertion.
     */
    private static Map<String, String> params(List<BasicKeyValuePair> pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (BasicKeyValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
