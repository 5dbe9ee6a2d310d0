/*
 * Checks one password against length and character-class rules and throws PwdException with the
 * first rule it breaks. Per-class flags are set while scanning the characters and then tested in a
 * fixed order: upper case, lower case, digit, special character. The flags are never cleared, so
 * each instance is meant for a single checkValid call.
 */
package com.huawei.aamonitor.util;

import com.huawei.aamonitor.exception.PwdException;

/**
 * PwdUtil
 *
 * 校验服务器证书密码复杂度
 *
 */
public class PwdUtil
{
    private static final int MIN_LENGTH = 8;

    private static final int MAX_LENGTH = 64;

    /**
     * Characters accepted as special. Any character outside this set and the ASCII letter and
     * digit ranges is ignored rather than rejected.
     */
    private static final char[] SPECIAL_CHARS = {'!',
        '"',
        '#',
        '$',
        '%',
        '&',
        '\'',
        '(',
        ')',
        '*',
        '+',
        ',',
        '-',
        '.',
        '/',
        ':',
        ';',
        '<',
        '=',
        '>',
        '?',
        '@',
        '[',
        '\\',
        ']',
        '^',
        '`',
        '{',
        '_',
        '|',
        '}',
        '~',
        ')'};

    private final String password;

    /**
     * Flags are set only to true during the scan and never reset. A second checkValid on the same
     * instance reuses the earlier results.
     */
    private boolean hasUpperCase;

    private boolean hasLowerCase;

    private boolean hasDigit;

    private boolean hasSpecial;

    public PwdUtil(String password)
    {
        this.password = password;
    }

    /**
     * 检查服务端证书密码。 复杂度要求，至少包含大写字母、小写字母、数字和合法特殊字符
     *
     * @throws PwdException PwdException
     */
    public void checkValid() throws PwdException
    {
        int length = password.length();

        // The bounds are inclusive, so lengths 8 through 64 pass. A 7-character password fails
        // here before any character is examined.
        if (length < MIN_LENGTH || length > MAX_LENGTH)
        {
            throw new PwdException("password length of server certificate should be between 8 and 64.");
        }

        // 复杂度要求
        for (int i = 0; i < length; i++)
        {
            checkSingleCharacter(password.charAt(i));
        }
        // The order of these checks decides which message is thrown. "abcdefg1!" fails on upper
        // case even though its other classes are present, while "Abcdefg1!" passes all four
        // checks.
        if (!hasUpperCase)
        {
            throw new PwdException("password of server certificate should has at least one uppercase character");
        }
        if (!hasLowerCase)
        {
            throw new PwdException("password of server certificate should has at least one lowercase character");
        }
        if (!hasDigit)
        {
            throw new PwdException("password of server certificate should has at least one digit");
        }
        if (!hasSpecial)
        {
            // String.valueOf on the char array lists every accepted special character in the
            // message.
            throw new PwdException("password of server certificate should has at least one special character in " + String.valueOf(SPECIAL_CHARS));
        }
    }

    private void checkSingleCharacter(char newC)
    {
        // The else-if chain puts each character into at most one class. Spaces and non-ASCII
        // letters match none of them and count toward length only.
        if (isCharUpper(newC))
        {
            hasUpperCase = true;
        }
        else if (isCharLower(newC))
        {
            hasLowerCase = true;
        }
        else if (isCharDigit(newC))
        {
            hasDigit = true;
        }
        else if (isCharSpecial(newC))
        {
            hasSpecial = true;
        }
    }

    private boolean isCharUpper(char c)
    {
        return 'A' <= c && c <= 'Z';
    }

    private boolean isCharLower(char c)
    {
        return 'a' <= c && c <= 'z';
    }

    private boolean isCharDigit(char c)
    {
        return '0' <= c && c <= '9';
    }

    private boolean isCharSpecial(char c)
    {
        for (char s : SPECIAL_CHARS)
        {
            if (s == c)
            {
                return true;
            }
        }
        return false;
    }
}
