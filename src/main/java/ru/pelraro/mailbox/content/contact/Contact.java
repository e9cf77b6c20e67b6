package ru.pelraro.mailbox.content.contact;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A person of the account's address book on the server (or of the phone's contacts), stored in
 * the "contact" table of ContactsProvider. The "email_words" and "name_words" columns hold the
 * words of the address and of the names in lower case, each word after a '*', so that the
 * suggestions can look for a word start with LIKE '%*prefix%'. Two contacts with the same address
 * are the same contact.
 */
@DatabaseTable(tableName = Contact.TABLE_NAME)
public class Contact implements Serializable {

    public static final String TABLE_NAME = "contact";

    public static final Uri CONTENT_URI = Uri.parse("content://" + ContactsProvider.AUTHORITY + "/" + TABLE_NAME);

    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_EMAIL = "email";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_NAME_LAST_NAME = "lastname";
    public static final String COL_NAME_NICK = "nick";
    public static final String COL_NAME_DISPLAY_NAME = "display_name";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_EMAIL_WORDS = "email_words";
    public static final String COL_NAME_NAME_WORDS = "name_words";
    public static final String COL_NAME_PHONES = "phones";

    private static final long serialVersionUID = -8000837386009683497L;

    private static final String WORD_START = "*";

    /**
     * The row id; one row per account and address, a repeated insert replaces it.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_EMAIL, uniqueCombo = true)
    private String mEmail;

    @DatabaseField(columnName = COL_NAME_NAME)
    private String mName;

    @DatabaseField(columnName = COL_NAME_LAST_NAME)
    private String mLastName;

    @DatabaseField(columnName = COL_NAME_NICK)
    private String mNick;

    @DatabaseField(columnName = COL_NAME_DISPLAY_NAME)
    private String mDisplayName;

    /**
     * How often the user writes to the contact; the suggestions put the higher first.
     */
    @DatabaseField(columnName = COL_NAME_PRIORITY)
    private int mPriority;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;

    @DatabaseField(columnName = COL_NAME_EMAIL_WORDS)
    private String mEmailWords;

    @DatabaseField(columnName = COL_NAME_NAME_WORDS)
    private String mNameWords;

    @DatabaseField(columnName = COL_NAME_PHONES, dataType = DataType.SERIALIZABLE)
    private ArrayList<Phone> mPhones = new ArrayList<>();

    private transient boolean mSelected;

    Contact() {
    }

    public Contact(String email, String name, String lastName, String displayName, int priority, String account) {
        mEmail = email;
        mName = name;
        mLastName = lastName;
        mDisplayName = displayName;
        mPriority = priority;
        mAccount = account;
        updateWords();
    }

    /**
     * The name to show for an address: the display name (or nick) when there is one, else the
     * first and last names, else the address itself.
     */
    public static String getDisplayName(String email, String name, String lastName, String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        String fullName = ((name == null ? "" : name) + ' ' + (lastName == null ? "" : lastName)).trim();
        return !TextUtils.isEmpty(fullName) ? fullName : email;
    }

    private void updateWords() {
        mEmailWords = toWords(mEmail);
        mNameWords = toWords(mDisplayName + ' ' + mName + ' ' + mLastName + ' ' + mNick);
    }

    /**
     * The words of the text in lower case, each after a '*'; "null" parts are left out.
     */
    private static String toWords(String text) {
        StringBuilder words = new StringBuilder();
        if (text != null) {
            for (String word : text.toLowerCase(Locale.getDefault()).split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty() && !"null".equals(word)) {
                    words.append(WORD_START).append(word).append(' ');
                }
            }
        }
        return words.toString().trim();
    }

    public long getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public String getFirstName() {
        return mName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String nick) {
        mNick = nick;
        updateWords();
    }

    public String getDisplayName() {
        return getDisplayName(mEmail, mName, mLastName, TextUtils.isEmpty(mDisplayName) ? mNick : mDisplayName);
    }

    public int getPriority() {
        return mPriority;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getEmailWords() {
        return mEmailWords == null ? "" : mEmailWords;
    }

    public String getNameWords() {
        return mNameWords == null ? "" : mNameWords;
    }

    public List<Phone> getPhones() {
        return mPhones;
    }

    public void setPhones(List<Phone> phones) {
        mPhones = new ArrayList<>(phones);
    }

    /**
     * What the contact can be reached by, shown under the name: the address, else the first
     * phone number.
     */
    public String getConnectData() {
        if (!TextUtils.isEmpty(mEmail)) {
            return mEmail;
        }
        return mPhones.isEmpty() ? "" : mPhones.get(0).getPhoneNumber();
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Contact that = (Contact) o;
        return mEmail != null ? mEmail.equalsIgnoreCase(that.mEmail) : that.mEmail == null;
    }

    @Override
    public int hashCode() {
        return mEmail != null ? mEmail.toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Contact{email=" + mEmail + ", name=" + getDisplayName() + '}';
    }
}
