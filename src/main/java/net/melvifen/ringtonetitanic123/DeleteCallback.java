package net.melvifen.ringtonetitanic123;

/** Told on the main thread whether DeleteFileTask deleted its file. */
public interface DeleteCallback {
    void onResult(boolean success);
}
