package ru.pelraro.util.bitmapfun.upgrade;

/**
 * A drawable that stands in an image view while its image loads, and knows the task loading it
 * (so a view reused for another image can cancel the old load).
 */
public interface BitmapWorkerTaskHolder {

    ImageWorker.BitmapWorkerTask getBitmapWorkerTask();
}
