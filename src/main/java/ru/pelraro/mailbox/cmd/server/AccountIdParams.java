/*
 * Immutable pair of an entity id and an account login, used as a command's params. It has value
 * equality, so equal requests compare and hash alike.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Params naming one entity (by id) of one account (by login); equal when both are equal.
 */
public class AccountIdParams<T> {

    private final T mId;
    private final String mAccount;

    public AccountIdParams(T id, String account) {
        mId = id;
        mAccount = account;
    }

    public T getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a plain AccountIdParams,
        // even with the same id and account.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountIdParams<?> that = (AccountIdParams<?>) o;
        // Nulls are allowed in either field, and two nulls count as equal.
        return (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        // Computes 31*idHash+accountHash, with null as 0; for example, id hash 2 and account hash
        // 5 give 67.
        return 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
    }
}
