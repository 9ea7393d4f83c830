/*
 * Holds fixed broker connection settings that RabbitMqThread.init reads, plus a shared-preferences
 * name and a folder name.
 */
package com.evvemex.bean;

public class Constants {

    /**
     * MQ相关
     */
    // System property rbmq_host, for example 127.0.0.1 on a test machine
    public static final String rbmq_host = System.getProperty("rbmq_host", "192.168.1.200");
    public static final String rbmq_username = "mq_user";
    public static final String rbmq_password = "YOUR_RABBITMQ_PASSWORD";
    public static final String rbmq_virtual_host = "/";//虚拟机，可以在自己客户端设置
    /**
     * 5672 is the standard AMQP port.
     */
    public static final int rbmq_port = 5672;
    public static final String SHARED_PREFERENCES = "videoPlay";
    public static final String folderPath = "yy";
}
