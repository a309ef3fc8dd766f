/*
 * Pairs a channel constant with its integer channel id.
 */
package com.pribenia.sdk.core.constant

enum class MJChannel(val cid: Int) {
    MJ_CHANNEL_BILIBILI(0x8)
}
