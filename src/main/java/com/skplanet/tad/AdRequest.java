package com.skplanet.tad;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Use this criteria class to make a request for a new ad and you can target ads with extra information.<br/>
 * Keywords can be added like this:<br/>
 * <pre><code>adRequest.addKeyword(keyword1);<br/>adRequest.addKeyword(keyword2);</code></pre>
 * </p>
 */
public class AdRequest {
   /**
    * Gender enumeration.
    */
   public enum Gender {
      UNKNOWN, MALE, FEMALE
   }

   /**
    * The current version of the SDK.
    */
   public static final String VERSION = "3.16.0";

   /**
    * Enumeration of possible error codes that may be returned when the mraid fails to retrieve an ad.
    */
   public enum ErrorCode {
      /**
       * Server 에서 보내져 온 c_data 가 없거나 기타 상황에 의해 광고를 보여줄 수 없는 경우 : No Fill
       */
      NO_FILL,

      /**
       * AdRequest 설정 오류
       */
      INVALID_REQUEST,

      /**
       * Network
       */
      NETWORK_ERROR,

      /**
       * SDK 에서 발생한 Exception 같은 것.
       */
      INTERNAL_ERROR
   }

   /**
    * null for gender, birthday and keywords, and -1 for age, mean "not set".
    */
   private Gender gender = null;
   private Date birthday = null;
   private Set<String> keywords = null;
   private int age = -1;

   /**
    * Adds a keyword to target ads with. To add several keywords at once, please use the
    * addKeywords() method.
    * 
    * @param keyword a keyword string
    */
   public void addKeyword(String keyword) {
      // The set is created on first use; duplicate keywords are stored once.
      if (this.keywords == null) keywords = new HashSet<String>();

      keywords.add(keyword);
   }

   /**
    * Adds all of the keywords in the Collection to the set of keywords for this ad request.
    *
    * @param keywords a Collection of keywords
    */
   public void addKeywords(Set<String> keywords) {
      // Passing a null collection throws NullPointerException from addAll, after the set has
      // already been created.
      if (this.keywords == null) this.keywords = new HashSet<String>();

      this.keywords.addAll(keywords);
   }

   /**
    * Gets the user's age.
    *
    * @return the user's age. A negative return value indicates that age has not been set.
    */
   public int getAge() {
      return age;
   }

   /**
    * Gets the user's birthday.
    *
    * @return the user's birthday, or null if not yet set
    */
   public Date getBirthday() {
      // Returns a copy, so callers cannot change the stored date.
      return (birthday == null ? null : (Date) birthday.clone());
   }

   /**
    * Gets the user's gender.
    *
    * @return the user's gender, or null if not yet set
    */
   public Gender getGender() {
      return gender;
   }

   /**
    * Gets the keywords the user has set.
    *
    * @return the keywords the user has set, or null if not yet set. The returned value is unmodifiable.
    */
   public Set<String> getKeywords() {
      // The returned view is read-only but shows later additions to the set.
      return (keywords == null ? null : Collections.unmodifiableSet(keywords));
   }

   /**
    * Sets the user's age.
    *
    * @param age the new age
    */
   public void setAge(int age) {
      this.age = age;
   }

   /**
    * Sets the user's birthday.
    *
    * @param birthday the new birthday
    */
   public void setBirthday(Calendar birthday) {
      // A null Calendar clears the birthday; otherwise its time is copied through the Date
      // overload.
      if (birthday == null) this.birthday = null;
      else setBirthday(birthday.getTime());
   }

   /**
    * Sets the user's birthday.
    *
    * @param birthday the new birthday
    */
   public void setBirthday(Date birthday) {
      // Stores a copy, so later changes to the caller's Date do not affect this request.
      if (birthday != null) this.birthday = new Date(birthday.getTime());
      else this.birthday = null;
   }

   /**
    * Sets the user's gender.
    *
    * @param gender the new gender
    */
   public void setGender(Gender gender) {
      this.gender = gender;
   }

   /**
    * Sets the user's keywords.
    *
    * @param keywords the new keyword set
    */
   public void setKeywords(Set<String> keywords) {
      // Stores the caller's set itself, so later addKeyword calls change that set. A null argument
      // clears the keywords until the next add.
      this.keywords = keywords;
   }
}
