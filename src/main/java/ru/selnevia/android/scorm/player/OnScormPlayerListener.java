/*
 * Receives the course runtime calls forwarded by ScormInterface and answers GetValue lookups by
 * key.
 */
package ru.selnevia.android.scorm.player;

public interface OnScormPlayerListener {

    void didInitialize(String data);

    void didSetValue(String key, String value);

    void didCommit(String data);

    void didTerminate(String data);

    void didFinish(String data);

    void ObjectivesSaved();

    String getValueWithKey(String key);

}
