package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Root;

/**
 * Atom author of the loan feed. Nothing reads it, so its children are accepted and skipped.
 */
@Root(name = "author", strict = false)
class Author {
}
