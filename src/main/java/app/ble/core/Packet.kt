package app.ble.core

/** 一帧数据（由 decoder 解出、由 encoder 写出） */
interface Packet
