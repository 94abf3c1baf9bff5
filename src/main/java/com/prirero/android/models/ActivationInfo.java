/*
 * Holds the activation configuration as Jackson-bound public fields: footer actions, a list of
 * activation pages, app mode flags and an i18n map. Each page, form field and footer stores its
 * kind as a raw string, and its getType method turns that string into an enum through a fromString
 * lookup. The lookup matches the string exactly and returns Unknown for anything else, including
 * null. The page Type enum also pairs each kind with the ActivationPageFragment subclass that
 * shows it. Every nested type implements Serializable, as the outer class does.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.activation.accountlogin.landing.ActivationAccountLoginLandingFragment;
import com.prirero.android.activation.activationpage.ActivationPageFragment;
import com.prirero.android.activation.emaillogin.main.ActivationEmailFragment;
import com.prirero.android.activation.eventlogin.ActivationEventLoginFragment;
import com.prirero.android.activation.publiclogin.ActivationPublicLoginFragment;
import com.prirero.android.activation.singlesignon.ActivationSsoFragment;
import com.prirero.android.activation.thirdpartylogin.ActivationThirdPartyLoginFragment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing local model of remote activation.
 */
public class ActivationInfo implements Serializable {
    /**
     * Both footers stay null when their JSON keys are absent; each footer's getType decides how it
     * is handled.
     */
    @JsonProperty("left_footer_action") public Footer leftFooter;
    @JsonProperty("right_footer_action") public Footer rightFooter;
    /**
     * Pages keep the order of the JSON list, and each entry's getType selects the fragment class
     * used to show it.
     */
    @JsonProperty("pages") public List<ActivationType> pages;
    @JsonProperty("universal_app_mode") public boolean universalAppMode;
    @JsonProperty("public_app") public boolean publicApp;
    @JsonProperty("public_app_init_url") public String publicAppUrl;
    @JsonProperty("show_foss") public boolean showFoss;
    @JsonProperty("i18n") public Map<String, Object> i18n;

    /**
     * Describes one form input. Label and placeholder start as empty strings, so they are non-null
     * when the JSON omits them.
     */
    public static class Field implements Serializable, Comparable<Field> {
        @JsonProperty("label") public String label = "";
        @JsonProperty("placeholder") public String placeholder = "";
        @JsonProperty("type") public String type;
        @JsonProperty("order") public int order;
        @JsonProperty("optional") public boolean optional;
        /**
         * Entries that a field can offer; this stays null when the JSON has no values key.
         */
        @JsonProperty("values") public List<Value> values;

        /**
         * A null or unrecognised type string maps to Unknown rather than failing.
         */
        public Field.FieldType getType() {
            return Field.FieldType.fromString(type);
        }

        @Override
        public int compareTo(Field another) {
            return Integer.compare(order, another.order);
        }

        public enum FieldType implements Serializable {
            Textfield("textfield"),
            Number("number"),
            Password("password"),
            Email("email"),
            Select("select"),
            Unknown("unknown");

            public String id;

            FieldType(String id) {
                this.id = id;
            }

            /**
             * The match is case-sensitive: "email" gives Email but "Email" gives Unknown. A null
             * id also gives Unknown, because equals on a non-null id returns false for null.
             */
            public static Field.FieldType fromString(String id) {
                for (Field.FieldType type: Field.FieldType.values()) {
                    if (type.id.equals(id)) {
                        return type;
                    }
                }
                return Unknown;
            }

        }
    }

    /**
     * A single entry of a field's values list, pairing an identifier with its display text.
     */
    public static class Value implements Serializable {
        @JsonProperty("identifier") public String identifier;
        @JsonProperty("text") public String text;
    }

    /**
     * A footer action; only the email and url kinds are recognised by its FooterType, and every
     * other type string becomes Unknown.
     */
    public static class Footer implements Serializable {
        @JsonProperty("type") public String type;
        @JsonProperty("title") public String title;
        @JsonProperty("body") public String body;
        @JsonProperty("subject") public String subject;
        @JsonProperty("error") public String error;
        @JsonProperty("url") public String url;
        @JsonProperty("email") public String email;

        public Footer.FooterType getType() {
            return Footer.FooterType.fromString(type);
        }

        public enum FooterType implements Serializable {
            Email("email"),
            Url("url"),
            Unknown("unknown");

            public String id;

            FooterType(String id) {
                this.id = id;
            }

            /**
             * Uses the same exact, case-sensitive lookup as the other enums, with Unknown as the
             * fallback.
             */
            public static Footer.FooterType fromString(String id) {
                for (Footer.FooterType type: Footer.FooterType.values()) {
                    if (type.id.equals(id)) {
                        return type;
                    }
                }
                return Unknown;
            }

        }
    }

    /**
     * One activation page and its texts. paxField starts as an empty string and form as an empty
     * map, so a page whose JSON omits them still has non-null values.
     */
    public static class ActivationType implements Serializable {
        @JsonProperty("type") public String type;
        @JsonProperty("pax_field") public String paxField = "";
        @JsonProperty("form") public HashMap<String, Field> form = new HashMap<>();
        @JsonProperty("pax_field_label") public String paxFieldLabel;
        @JsonProperty("placeholder") public String placeholder;
        @JsonProperty("title") public String title;
        @JsonProperty("confirmation_title") public String confirmationTitle;
        @JsonProperty("confirmation_text") public String confirmationText;
        @JsonProperty("confirmation_secondary_text") public String confirmationSecondaryText;
        @JsonProperty("confirmation_button") public String confirmationButton;
        @JsonProperty("confirmation_open_email_button") public String confirmationOpenEmailButton;
        @JsonProperty("confirmation_secondary_button_title") public String confirmationSecondaryButtonTitle;
        @JsonProperty("hint_password_key") public String hintPasswordKey;
        @JsonProperty("hint") public String hint;
        /**
         * Bound to the JSON key continue, which cannot be used as a Java field name because it is
         * a reserved word.
         */
        @JsonProperty("continue") public String continueLabel;
        @JsonProperty("manual_login") public String manualLogin;
        @JsonProperty("sign_in") public String signIn;
        @JsonProperty("sign_up") public String signUp;
        @JsonProperty("endpoint")  public String endpoint;
        @JsonProperty("text") public String text;
        @JsonProperty("require_legal_consent") public boolean requireLegalConsent;

        @JsonProperty("login_button_title") public String loginButtonTitle;
        @JsonProperty("signin_description") public String signInDescription;
        @JsonProperty("signup_description") public String signUpDescription;
        @JsonProperty("sign_up_button_title") public String signUpButtonTitle;
        @JsonProperty("email_description") public String emailDescription;
        @JsonProperty("email_label") public String emailLabel;
        @JsonProperty("email_placeholder") public String emailPlaceholder;
        @JsonProperty("forgotten_password_description") public String forgottenPasswordDescription;
        @JsonProperty("forgotten_password_label") public String forgottenPasswordLabel;
        @JsonProperty("password_label") public String passwordLabel;
        @JsonProperty("password_placeholder") public String passwordPlaceholder;
        @JsonProperty("confirm_password_label") public String confirmPasswordLabel;
        @JsonProperty("magic_link_title") public String magicLinkTitle;
        @JsonProperty("signup_confirmation_label") public String signupConfirmationLabel;
        @JsonProperty("activation_list_title") public String activationListTitle;
        @JsonProperty("activation_button_title") public String activationButtonTitle;
        @JsonProperty("account_login_wrong_password") public String accountLoginWrongPassword;
        /**
         * Primitive flags such as this one read as false when the JSON omits them.
         */
        @JsonProperty("legacy_mode") public boolean legacyMode;

        @JsonProperty("sign_up_confirmation_text") public String signUpConfirmationText;
        @JsonProperty("sign_up_confirmation_title") public String signUpConfirmationTitle;
        @JsonProperty("sign_up_confirmation_secondary_text") public String signUpConfirmationSecondaryText;
        @JsonProperty("sign_up_confirmation_open_email_button") public String signUpConfirmationOpenEmailButton;
        @JsonProperty("sign_up_confirmation_secondary_button_title") public String signUpConfirmationSecondaryButtonTitle;

        @JsonProperty("send_activation_email_button_title") public String resendActivationLabel;
        @JsonProperty("send_activation_email_button_description") public String resendActivationDescription;
        @JsonProperty("send_activation_confirmation_description") public String resendActivationConfirmationDescription;
        @JsonProperty("email_resend_dialog_title") public String emailResendDialogTitle;
        @JsonProperty("email_resend_dialog_message") public String emailResendDialogMessage;

        @JsonProperty("password_reset_confirmation_title") public String passwordResetConfirmationTitle;
        @JsonProperty("password_reset_confirmation_text") public String passwordResetConfirmationText;
        @JsonProperty("password_reset_confirmation_secondary_text") public String passwordResetConfirmationSecondaryText;
        @JsonProperty("password_reset_confirmation_open_email_button") public String passwordResetConfirmationOpenEmailButton;
        @JsonProperty("password_reset_confirmation_secondary_button_title") public String passwordResetConfirmationSecondaryButtonTitle;

        public Type getType() {
            return Type.fromString(type);
        }
    }

    /**
     * Unrecognised page types resolve to Unknown, which uses the same email fragment as Standard,
     * so any type string still yields a fragment class. PublicLogin and PublicApp share one
     * fragment class.
     */
    public enum Type implements Serializable {
        Standard("standard", ActivationEmailFragment.class),
        ThirdPartyLogin("third_party_login", ActivationThirdPartyLoginFragment.class),
        PublicLogin("public_login", ActivationPublicLoginFragment.class),
        Sso("sso", ActivationSsoFragment.class),
        AccountLogin("account_login", ActivationAccountLoginLandingFragment.class),
        StandardPlus("standard_plus", ActivationEventLoginFragment.class),
        PublicApp("public_app", ActivationPublicLoginFragment.class),
        Unknown("unknown", ActivationEmailFragment.class);

        public String id;
        public Class<? extends ActivationPageFragment> activationPageFragmentClass;

        Type(String id, Class<? extends ActivationPageFragment> activationPageFragmentClass) {
            this.id = id;
            this.activationPageFragmentClass = activationPageFragmentClass;
        }

        /**
         * For example, "account_login" resolves to AccountLogin and its landing fragment, while
         * "Account_Login" resolves to Unknown.
         */
        public static ActivationInfo.Type fromString(String id) {
            for (ActivationInfo.Type type: ActivationInfo.Type.values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            return Unknown;
        }
    }
}
