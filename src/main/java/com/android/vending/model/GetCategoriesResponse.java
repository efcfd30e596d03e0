package com.android.vending.model;

import android.graphics.Bitmap;

import com.google.android.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A response with the list of {@link Category} that the user can search
 * against, the promoted home categories and the prefetched promo images.
 */
public class GetCategoriesResponse extends BaseResponse {

    /**
     * Filled lazily to construct the tree of categories.
     */
    private List<Category> mTopLevelCategories;
    /**
     * Home categories from all top levels, interleaved by mergeHomeCategories, with the promo
     * category swapped to index 0.
     */
    private List<Category> mPromotedHomeCategories;

    /**
     * Filled lazily in {@link #getPromoImages()}.
     */
    private List<Bitmap> mPromoImages;

    /**
     * Filled lazily in {@link #getPromoCategory()}.
     */
    private Category mPromoCategory;

    public GetCategoriesResponse() {
        super(
            ApiDefsMessageTypes.GET_CATEGORIES_RESPONSE_PROTO,
            20);

    }

    public List<Category> getTopLevelCategories() {
        if (mTopLevelCategories == null) {
            constructCategoryTree();
        }
        return mTopLevelCategories;
    }

    public List<Bitmap> getPromoImages() {
        // Checks mTopLevelCategories rather than mPromoImages, because mPromoImages can
        // legitimately stay null after a build.
        if (mTopLevelCategories == null) {
            constructCategoryTree();
        }
        return mPromoImages;
    }

    public Category getPromoCategory() {
        // Same check as getPromoImages, because mPromoCategory can stay null after a build.
        if (mTopLevelCategories == null) {
            constructCategoryTree();
        }
        return mPromoCategory;
    }

    public List<Category> getPromotedHomeCategories() {
        if (mPromotedHomeCategories == null) {
            constructCategoryTree();
        }
        return mPromotedHomeCategories;
    }

    /**
     * Collects the prefetched promo images and moves the promoted category to
     * the top of the home categories.
     * 
     * @param promoCategories the prefetched bundles holding the promo images.
     * @param homeCategories the combined list of home categories.
     */
    private void initializePromoImages(List<PrefetchedBundle> promoCategories,
        List<Category> homeCategories) {
        // Returns without building anything when there are no prefetched bundles, so mPromoImages
        // stays null. It also returns when images were already collected, which makes a second
        // call do nothing.
        if (promoCategories == null || mPromoImages != null) {
            return;
        }
        mPromoImages = Lists.newArrayList();

        // Loop through prefetched promo categories
        List<String> promotedAssets = Lists.newArrayList();
        // Only GET_IMAGE bundles count. Asset ids and images are added in the same order, so index
        // i of each list refers to the same bundle.
        for (PrefetchedBundle category : promoCategories) {
            // Skip requests that are not image
            if (category.getRequestType() != PrefetchedBundle.RequestType.GET_IMAGE) {
                continue;
            }
            // Save the asset id
            promotedAssets.add(((GetImageRequest) category.getRequest()).getAssetId());
            // Save the image.
            mPromoImages.add(((GetImageResponse) category.getResponse()).getImage());
        }

        if (homeCategories != null) {
            // iterate over all categories in order to find promoted ones
            for (Category category : homeCategories) {
                // The last matching category wins. An empty promotedAssets matches every category,
                // because containsAll of an empty list is true.
                if (category.getPromotedAssetsHome().containsAll(promotedAssets)) {
                    mPromoCategory = category;
                }
            }

            // If this category is not already at the top of the list, switch it
            if (mPromoCategory != null) {
                // indexOf relies on equals, which Category does not override, so this finds the
                // same instance.
                final int promoIndex = homeCategories.indexOf(mPromoCategory);
                // This swaps rather than moves. For [A, B, P], the list becomes [P, B, A], not [P,
                // A, B].
                if (promoIndex != 0) {
                    homeCategories.set(promoIndex, homeCategories.get(0));
                    homeCategories.set(0, mPromoCategory);
                }
            }
        }
    }

    private void constructCategoryTree() {

        // The visitor fills this list while one top-level tree is built. mergeHomeCategories
        // drains it before the next top level.
        LinkedList<Category> homeCategoriesByTopLevel = new LinkedList<Category>();
        LinkedList<Category> homeCategories = new LinkedList<Category>();

        // Collect the categories that have promoted home assets.
        Category.Visitor promotedHomeFilter = new Category.Visitor() {
            // The visitor runs for every category in the tree, including the top level itself,
            // parent before children.
            public void visit(Category category) {
                if (category.mPromotedAssetsHome.size() > 0) {
                    homeCategoriesByTopLevel.add(category);
                }
            }
        };

        int len = mResponseProto.getCount(1);
        List<Category> topLevelCategories = new ArrayList<Category>(len);
        // Each merge must directly follow its own construction, so that the buffer holds only this
        // top level's home categories.
        for (int i = 0; i < len; i++) {
            topLevelCategories.add(new Category(mResponseProto.getProtoBuf(1, i),
                promotedHomeFilter));
            // Mix all home categories of this top level category into the full
            // list
            mergeHomeCategories(homeCategories, homeCategoriesByTopLevel, i + 1);
        }
        // This must run before the lists are wrapped, because it swaps elements inside
        // homeCategories.
        initializePromoImages(getPrefetchedBundles(), homeCategories);
        mTopLevelCategories = Collections.unmodifiableList(topLevelCategories);
        mPromotedHomeCategories = Collections.unmodifiableList(homeCategories);
    }

    /**
     * Shuffles the home categories, spreads them over the combined list and
     * cleans up the source list.
     * 
     * @param homeCategories the combined list of home categories.
     * @param homeCategoriesByTopLevel Home categories of the current (top level) category.
     * @param levelNumber the top level category number (starting from 1).
     */
    private void mergeHomeCategories(LinkedList<Category> homeCategories,
            LinkedList<Category> homeCategoriesByTopLevel, int levelNumber) {
        // The shuffle makes the order within one top level random on each build.
        Collections.shuffle(homeCategoriesByTopLevel);
        // Items go to positions levelNumber-1 and then every levelNumber-th slot, counted after
        // earlier inserts. For example, level 1 gives A1 A2 A3. Level 2 then puts B1 at 1 and B2
        // at 3, giving A1 B1 A2 B2 A3.
        int position = (levelNumber - 1);

        for (Category c : homeCategoriesByTopLevel) {
            // Positions past the end are appended instead, so a short combined list never throws.
            if (position < homeCategories.size()) {
                homeCategories.add(position, c);
            } else {
                homeCategories.add(c);
            }
            position += levelNumber;
        }

        // Cleared so the visitor's next additions belong only to the next top level.
        homeCategoriesByTopLevel.clear();
    }

    /**
     * Immutable view of one category proto and its subtree.
     */
    public static class Category {

        private final ProtoBuf mCategoryProto;
        private final int mAssetType;
        private final String mCategoryId;
        private final String mCategoryDisplay;
        private final String mCategorySubtitle;
        private final List<String> mPromotedAssetsNew;
        private final List<String> mPromotedAssetsFree;
        private final List<String> mPromotedAssetsPaid;
        private final List<String> mPromotedAssetsHome;
        private final List<Category> mSubCategories;

        public Category(ProtoBuf categoryProto) {
            this(categoryProto, null);
        }

        public Category(ProtoBuf categoryProto, Visitor visitor) {
            mCategoryProto = categoryProto;
            mAssetType = categoryProto.getInt(2);
            mCategoryId = categoryProto.getString(3);
            mCategoryDisplay = categoryProto.getString(4);
            mCategorySubtitle = categoryProto.getString(5);
            
            // Field ids do not follow getter order: new is 6, home is 7, paid is 9, free is 10.
            mPromotedAssetsNew = Collections.unmodifiableList(getPromotedAssets(categoryProto, 6));
            mPromotedAssetsFree = Collections.unmodifiableList(getPromotedAssets(categoryProto, 10));
            mPromotedAssetsPaid = Collections.unmodifiableList(getPromotedAssets(categoryProto, 9));
            mPromotedAssetsHome = Collections.unmodifiableList(getPromotedAssets(categoryProto, 7));
            
            // This must stay after the promoted lists are assigned, because the home filter reads
            // mPromotedAssetsHome.
            if (visitor != null) {
                visitor.visit(this);
            }
            // Field 8 holds the subcategories. The same visitor is passed down, so the whole
            // subtree is visited.
            int len = categoryProto.getCount(8);
            List<Category> subCategories = new ArrayList<Category>(len);
            for (int i = 0; i < len; i++) {
                subCategories.add(new Category(categoryProto.getProtoBuf(8, i), visitor));
            }
            mSubCategories = Collections.unmodifiableList(subCategories);
        }

        /**
         * An absent field gives a count of 0 and an empty list, never null.
         */
        private ArrayList<String> getPromotedAssets(ProtoBuf categoryProto, int fieldId) {
            int len = categoryProto.getCount(fieldId);
            ArrayList<String> promotedAssetsNew = new ArrayList<String>(len);
            for (int i = 0; i < len; i++) {
                promotedAssetsNew.add(categoryProto.getString(fieldId, i));
            }
            return promotedAssetsNew;
        }

        @Override
        public String toString() {
            return mCategoryDisplay;
        }

        /**
         * Applies the visitor to this category and all descendents.
         * 
         * @param visitor the visitor to visit each category.
         */
        public void accept(Visitor visitor) {
            // Visits in pre-order, the same order the constructor uses.
            visitor.visit(this);
            for (Category c : mSubCategories) {
                c.accept(visitor);
            }
        }

        public ProtoBuf getCategoryProto() {
            return mCategoryProto;
        }

        public int getAssetType() {
            return mAssetType;
        }

        public String getCategoryId() {
            return mCategoryId;
        }

        public String getCategoryDisplay() {
            return mCategoryDisplay;
        }

        public String getCategorySubtitle() {
            return mCategorySubtitle;
        }

        public List<String> getPromotedAssetsNew() {
            return mPromotedAssetsNew;
        }
        
        public List<String> getPromotedAssetsFree() {
            return mPromotedAssetsFree;
        }
        
        public List<String> getPromotedAssetsPaid() {
            return mPromotedAssetsPaid;
        }
        
        public List<String> getPromotedAssetsHome() {
            return mPromotedAssetsHome;
        }

        public List<Category> getSubCategories() {
            return mSubCategories;
        }

        public interface Visitor {
            void visit(Category c);
        }
    }
}
