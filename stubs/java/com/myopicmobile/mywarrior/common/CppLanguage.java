// Stand-in for the text-editor library, written from its callers (ClangCompletion); not the published library.
package com.myopicmobile.mywarrior.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * C++: the C keywords plus those of C++20; the default C-like hooks of {@link Language}. Not a
 * subclass of {@link CLanguage}, so instanceof tells the two apart.
 */
public class CppLanguage extends Language {

    private static final String[] CPP_KEYWORDS = {
            "alignas", "alignof", "and", "and_eq", "asm", "bitand", "bitor", "catch",
            "char8_t", "char16_t", "char32_t", "class", "co_await", "co_return", "co_yield",
            "compl", "concept", "const_cast", "consteval", "constexpr", "constinit", "decltype",
            "delete", "dynamic_cast", "explicit", "export", "final", "friend", "mutable",
            "namespace", "new", "noexcept", "not", "not_eq", "nullptr", "operator", "or",
            "or_eq", "override", "private", "protected", "public", "reinterpret_cast",
            "requires", "static_assert", "static_cast", "template", "this", "thread_local",
            "throw", "try", "typeid", "typename", "using", "virtual", "wchar_t", "xor", "xor_eq"
    };

    private static CppLanguage instance;

    public static CppLanguage getInstance() {
        if (instance == null) {
            instance = new CppLanguage();
        }
        return instance;
    }

    protected CppLanguage() {
        List<String> words = new ArrayList<String>();
        Collections.addAll(words, CLanguage.KEYWORDS);
        Collections.addAll(words, CPP_KEYWORDS);
        setKeywords(words.toArray(new String[words.size()]));
    }
}
