/*
 * Keeps a process-wide singleton registry that maps ids to NotificationBean objects. It starts a
 * bean's music when the bean is added and stops it when the bean is removed, so each id has at
 * most one playing bean. The backing HashMap has no synchronization.
 */
package com.evvemex.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationBeanManager {
    /**
     * Created eagerly when the class loads.
     */
    private static NotificationBeanManager instance = new NotificationBeanManager();

    private Map<String, NotificationBean> notificationBeanMap = new HashMap<>();

    private NotificationBeanManager() {
    }

    public static NotificationBeanManager getInstance() {
        return instance;
    }

    public void addNotificationBean(String id, NotificationBean notificationBean) {
        // A duplicate id stops the earlier bean's music before replacing it.
        removeNotificationBean(id);
        notificationBeanMap.put(id, notificationBean);
        // Music starts only after the bean is stored, so a later remove can find and stop it.
        notificationBean.startMusic();
    }

    public void removeNotificationBean(String id) {
        // An unknown id does nothing.
        if (notificationBeanMap.containsKey(id)) {
            NotificationBean notificationBean = notificationBeanMap.get(id);
            notificationBean.stopMusic();
            notificationBeanMap.remove(id);
        }
    }

    public void removeAllNotificationBean() {
        // 遍历键的副本，避免在遍历时修改Map
        for (String key : new ArrayList<>(notificationBeanMap.keySet())) {
            removeNotificationBean(key);
        }
    }

}
