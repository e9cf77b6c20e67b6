package ru.pelraro.fragments.settings;

/**
 * Takes the picture the user chose as an avatar (or an attachment): a file, a content uri with its
 * size, or the file the camera is about to write its photo to.
 */
public interface AvatarSourceListener {

    void sendAvatarFile(String filePath);

    void sendAvatarUri(String uri, long byteSize);

    void setPhotoFilePath(String photoFilePath);
}
