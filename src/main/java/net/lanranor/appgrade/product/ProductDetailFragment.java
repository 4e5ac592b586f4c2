/*
 * Detail screen that sets only its title, from readColumn on the product table's name column.
 * newInstance stores the id without a slug.
 */
package net.lanranor.appgrade.product;

import android.widget.TextView;

import net.lanranor.framework.app.DetailFragment;

/**
 * Shows the product's name.
 */
public class ProductDetailFragment extends DetailFragment {

    public static ProductDetailFragment newInstance(long id) {
        return withArguments(new ProductDetailFragment(), id, null);
    }

    @Override
    protected void show(TextView title, TextView text) {
        title.setText(readColumn("product", "name"));
    }
}
