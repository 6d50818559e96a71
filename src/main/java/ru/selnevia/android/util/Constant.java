package ru.selnevia.android.util;

/**
 * Класс для хранения кастомных констант
 *
 */
public class Constant {

    /**
     * Используется для использования кешированной директории курса
     */
    public static final String CACHE_DIRECTORY_KEY = "CACHE_DIRECTORY_KEY";

    // что считаем AICC курсом, все в нижнем регистре
    public static final String AICC_COURSE_IDENTITY = ".crs";

}
