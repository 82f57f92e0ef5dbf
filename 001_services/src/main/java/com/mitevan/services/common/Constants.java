package com.mitevan.services.common;

public class Constants
{
    // Values of the Scheduled Export attribute "Repository Format"; the index is the host's export output format code
    public static final String[] REPOSITORY_FORMAT_CODE = {"TAB", "COMMA", "XLSX"};

    // Values of the "Schedule Days" attribute, Sunday first as Calendar.DAY_OF_WEEK - 1
    public static final String[] SCHEDULE_DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
}
