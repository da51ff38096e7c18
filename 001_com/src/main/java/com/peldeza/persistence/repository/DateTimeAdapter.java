/*
 * JaVers type adapter that stores Joda DateTime values as ISO-8601 text and parses them back.
 */
package com.peldeza.persistence.repository;

import org.javers.core.json.BasicStringTypeAdapter;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeAdapter extends BasicStringTypeAdapter<DateTime> {
    private static final Logger log = LoggerFactory.getLogger(DateTimeAdapter.class);

    @Override
    public String serialize(DateTime sourceValue) {
        // The value is first shifted to UTC and printed with milliseconds and a Z suffix, so equal
        // instants from different zones serialize identically.
        return ISODateTimeFormat.dateTime().withZoneUTC().print(sourceValue);
    }

    @Override
    public DateTime deserialize(String serializedValue) {
        // Parsing keeps the offset written in the text, so a round trip restores the instant with
        // a fixed UTC offset.
        return DateTime.parse(serializedValue);
    }

    @Override
    public Class getValueType() {
        return DateTime.class;
    }
}
