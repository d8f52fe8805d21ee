/*
 * Turns layout.aly source into a tree of AndLuaLayoutNode. The tokenizer yields a token list
 * ending in END, the cursor walks that list, and parseTable recurses once per nested brace. Each
 * table needs exactly one bare value, which becomes its view type. Pairs written as key = value
 * become properties, and inner tables become children in source order.
 */
package com.pelvavo.mobile.runtime

class AndLuaLayoutParser {
    fun parse(source: String): AndLuaLayoutNode {
        val cursor = AndLuaLayoutCursor(AndLuaLayoutTokenizer(source).tokenize())
        // An optional leading return is dropped, so both "return {…}" and a bare table parse.
        if (cursor.peek().value == "return") cursor.next()
        val root = parseTable(cursor)
        // Separators after the root table are allowed; anything else before END is rejected.
        while (cursor.peek().kind == AndLuaTokenKind.SEPARATOR) cursor.next()
        require(cursor.peek().kind == AndLuaTokenKind.END) {
            "layout.aly contains unexpected content"
        }
        return root
    }

    private fun parseTable(cursor: AndLuaLayoutCursor): AndLuaLayoutNode {
        cursor.expect(AndLuaTokenKind.LEFT_BRACE)
        val properties = LinkedHashMap<String, String>()
        val children = mutableListOf<AndLuaLayoutNode>()
        var type: String? = null

        while (cursor.peek().kind != AndLuaTokenKind.RIGHT_BRACE) {
            require(cursor.peek().kind != AndLuaTokenKind.END) { "layout.aly is missing a closing brace" }
            when (cursor.peek().kind) {
                AndLuaTokenKind.SEPARATOR -> cursor.next()
                AndLuaTokenKind.LEFT_BRACE -> children += parseTable(cursor)
                else -> {
                    val key = cursor.expectValue().value
                    if (cursor.peek().kind == AndLuaTokenKind.EQUALS) {
                        cursor.next()
                        // A repeated key overwrites the earlier value but keeps its first position
                        // in the LinkedHashMap.
                        properties[key] = cursor.expectValue().value
                    } else if (type == null) {
                        type = key
                    } else {
                        throw IllegalArgumentException("layout.aly has an unnamed value: $key")
                    }
                }
            }
        }

        cursor.expect(AndLuaTokenKind.RIGHT_BRACE)
        return AndLuaLayoutNode(
            type = requireNotNull(type) { "layout.aly table is missing its view type" },
            properties = properties,
            children = children,
        )
    }
}
