package com.cylatra.kernel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cylatra.kernel.avatars.AvatarChecker;

import org.jetbrains.annotations.Nullable;

/**
 * Base for avatar loaders; the cache is optional and stays null until setCache is called, so
 * callers must check getCache before use.
 */
public abstract class AvatarLoader {
    private Cache cache;

    /**
     * Implemented by an IMS that can fetch avatars; the worker thread only requests avatars from
     * an IMS that implements this.
     */
    public interface Support {
        /**
         * Запускает загрузку аватара.
         *
         * @param contact - контакт для которое необходимо загрузить аватар.
         */
        void loadAvatar(AvatarChecker.DownloadObserver observer, IMS.Contact contact);
    }

    public interface Cache {
        /**
         * Сохраняет аватар в кеш-хранилище.
         *
         * @param contact        - для кого сохряняем аватар.
         * @param avatarToCache  - сам аватар.
         */
        void put(IMS.Contact contact, Bitmap avatarToCache);

        /**
         * Забирает аватар из кеш-хранилища.
         *
         * @param contact - для кого нужен аватар.
         */
        Bitmap search(IMS.Contact contact);;
    }

    /**
     * Ставит в очередь загрузки аватар для контакта.
     *
     * @param contact - контакт для которого необходимо загрузить аватар.
     * @return возвращает состояние "в очередиб" для данного контакта.
     */
    public abstract boolean enqueue(IMS.Contact contact);

    /**
     * Убирает контакт из очереди.
     *
     * @param contact - контакт, который стоит убрать из очереди.
     */
    public abstract void dequeue(IMS.Contact contact);

    /**
     * Отсыает информацию об успешной загрузки аватара.
     *
     * @param avatarImage - загруженное изображение аватара.
     */
    public abstract void notifyAvatarLoaded(IMS.Contact contact, Bitmap avatarImage);

    /**
     * Отсыает информацию об ошибке загрузки аватара.
     */
    public abstract void notifyLoadingError(IMS.Contact contact);

    /**
     * Возвращает обработчик кеша аватаров.
     *
     * @return кеш аватаров.
     */
    @Nullable
    public Cache getCache() {
        return cache;
    }

    /**
     * Устанавливает обработчика кеша аватаров.
     *
     * @param cache - новый кеш аватаров.
     */
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Decodes the whole array; a null array throws NullPointerException, and data that cannot be
     * decoded yields null rather than an exception.
     */
    public static Bitmap createBitmap(byte[] imageArray) {
        return BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
    }
}
