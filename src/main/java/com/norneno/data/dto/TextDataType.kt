/*
 * The kinds of value a server-described form field (TextData) can hold.
 */
package com.norneno.data.dto

enum class TextDataType { STRING, INTEGER, PHONE, EMAIL, BOOLEAN }
