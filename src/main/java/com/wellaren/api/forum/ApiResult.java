/*
 * Gson fills this generic envelope for every answer, and data holds whatever payload type the
 * caller asked for.
 */
package com.wellaren.api.forum;

/**
 * Every answer of the forum server, errors too.
 */
public class ApiResult<T> {
    public boolean success;
    public String message;
    public T data;
}
