/*
 * Callbacks for editing or deleting a given Category item.
 */
package com.ralbevex.hemaishop;

import com.ralbevex.bean.Category;

interface OnItemClickListener {
    void editCategory(Category category);

    void deleteCategory(Category category);
}
