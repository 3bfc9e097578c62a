/*
 * Immutable event payload holding a type and two message strings, all set once in the constructor.
 */
package com.cyvobex.download.configapi;

public class MessageEventBus {
    // 自定义事件消息
    public  final String mMessage;
    public  final String mType;
    public  final String mMessage2;
    public MessageEventBus(String eventType,String message,String message2) {
        mMessage = message;
        mType = eventType;
        mMessage2 = message2;
    }
}
