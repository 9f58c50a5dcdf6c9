/*
 * Holds the detailed description of one book, decoded by XStream from an XML element named
 * SHPSBook. It adds pricing, rights, sales-window, tag, category and download-format data to the
 * fields inherited from BookInfo. Integer fields such as Bestseller, Hit, Novelty and Purchased
 * carry 0/1 flags, which the is-methods turn into booleans. The Download and Fragmentfile blocks
 * become lists of BookFormat values. The object also travels between Android components as a
 * Parcelable, and toHlBook converts it into the Book model of the com.evsanex.api.evsanex package.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.AuthorInfo;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.TableOfContents;
import com.evsanex.utils.AndroidUtils;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("SHPSBook")
public class FullBookInfo extends BookInfo {

	@XStreamAlias("Subtitle")
	private String subtitle;

	@XStreamAlias("Discount")
	private float discount;

	@XStreamAlias("Annotation")
	private String annotation;

	@XStreamAlias("Volume")
	private String volume;

	@XStreamAlias("AgeRestriction")
	private String ageRestriction;

	@XStreamAlias("SalesStartAt")
	private String salesStartAt;

	@XStreamAlias("SalesFinishAt")
	private String salesFinishAt;

	@XStreamAlias("Redactor")
	private String redactor;

	@XStreamAlias("RightholderName")
	private String rightHolderName;
	
	@XStreamAlias("RightholderRate")
	private String rightHolderRate;

	@XStreamAlias("WrittenAt")
	private String writtenAt;

	@XStreamAlias("ISBN")
	private String iSBN;

	/**
	 * Per-currency price strings; the integer Tier value is held separately in price.
	 */
	@XStreamAlias("Price")
	private Price prices;

	@XStreamAlias("Download")
	private DownloadInfo downloadInfo;

	@XStreamAlias("Fragmentfile")
	private DownloadInfo fragmentDownloadInfo;

	/**
	 * Starts as an empty Tags, so getTagsLinks returns an empty list when no Tags block is read.
	 */
	@XStreamAlias("Tags")
	private Tags tags = new Tags();

	/**
	 * Tier value, which getPrice returns and isFree compares with 0.
	 */
	@XStreamAlias("Tier")
	private int price;

	@XStreamAlias("Bestseller")
	private int bestseller;

	@XStreamAlias("Hit")
	private int hit;

	@XStreamAlias("Novelty")
	private int novelty;

	@XStreamAlias("Free")
	private int free;

	@XStreamAlias("Purchased")
	private int purchased;

	@XStreamAlias("Categories")
	private SimpleCategories simpleCategories;

	@XStreamAlias("Type")
	private String type;

	@XStreamAlias("SubscriptionTrigger")
	private String subscriptionTrigger;

	public List<BookFormat> getBookFormats() {
		return getAvailableFormats(downloadInfo);
	}

	public List<BookFormat> getFragmentFormats() {
		return getAvailableFormats(fragmentDownloadInfo);
	}

	/**
	 * Builds the list in a fixed order (Ash, Pdf, Epub, Fb2, Mobi, Mp3, Rtf, Txt) and adds a
	 * format only when its flag is exactly 1. For example, ash=1, epub=1 and every other flag 0
	 * gives [Ash, Epub]. A null block gives an empty list rather than null.
	 */
	protected List<BookFormat> getAvailableFormats(DownloadInfo downloadInfo) {
		List<BookFormat> availableFormats = new ArrayList<>();
		if (downloadInfo == null) return availableFormats;
		if (downloadInfo.formats.ash == 1) {
			availableFormats.add(BookFormat.Ash);
		}
		if (downloadInfo.formats.pdf == 1) {
			availableFormats.add(BookFormat.Pdf);
		}
		if (downloadInfo.formats.epub == 1) {
			availableFormats.add(BookFormat.Epub);
		}
		if (downloadInfo.formats.fb2 == 1) {
			availableFormats.add(BookFormat.Fb2);
		}
		if (downloadInfo.formats.mobi == 1) {
			availableFormats.add(BookFormat.Mobi);
		}
		if (downloadInfo.formats.mp3 == 1) {
			availableFormats.add(BookFormat.Mp3);
		}
		if (downloadInfo.formats.rtf == 1) {
			availableFormats.add(BookFormat.Rtf);
		}
		if (downloadInfo.formats.txt == 1) {
			availableFormats.add(BookFormat.Txt);
		}
		return availableFormats;
	}

	/**
	 * Requires the Categories block to have been read; with simpleCategories null this call throws
	 * a NullPointerException, and so does getCategoriesLinks.
	 */
	public List<SimpleCategory> getCategories() {
		return simpleCategories.getCategories();
	}

	public List<AndroidUtils.LinkInfo> getCategoriesLinks() {
		return simpleCategories.toLinkInfos();
	}

	public List<AndroidUtils.LinkInfo> getTagsLinks() {
		return tags.toLinkInfos();
	}

	public String getSubtitle() {
		return subtitle;
	}

	public float getDiscount() {
		return discount;
	}

	public String getAnnotation() {
		return annotation;
	}

	public String getVolume() {
		return volume;
	}

	public String getAgeRestriction() {
		return ageRestriction;
	}

	public String getSalesStartAt() {
		return salesStartAt;
	}

	public String getSalesFinishAt() {
		return salesFinishAt;
	}

	public String getRedactor() {
		return redactor;
	}

	public String getRightHolderName() {
		return rightHolderName;
	}

	public String getRightHolderRate() {
		return rightHolderRate;
	}

	public String getWrittenAt() {
		return writtenAt;
	}

	public String getiSBN() {
		return iSBN;
	}

	public Price getPriceLabels() {
		return prices;
	}

	public int getPrice() {
		return price;
	}

	public boolean isPurchased() {
		return purchased == 1;
	}

	public boolean isBestseller() {
		return bestseller == 1;
	}

	public boolean isNew() {
		return novelty == 1;
	}

	/**
	 * A Tier value of 0 counts as free.
	 */
	public boolean isFree() {
		return price == 0;
	}

	public boolean isHit() {
		return hit == 1;
	}

	public String getSubscriptionTrigger() {
		return subscriptionTrigger;
	}

	/**
	 * Chooses one badge by priority, where the first match wins: sale, bestseller, new, hit, free.
	 * A book with discount 0.2 that is also a bestseller gets the sale badge. The result 0 means
	 * no badge.
	 */
	public int getBookMarkerDrawableId() {
		if (getDiscount() > 0) return R.drawable.icon_block_sale;
		if (isBestseller()) return R.drawable.icon_block_best;
		if (isNew()) return R.drawable.icon_block_new;
		if (isHit()) return R.drawable.icon_block_hit;
		if (isFree()) return R.drawable.icon_block_free;
		return 0;
	}

	/**
	 * Sets the flag to 1 so isPurchased reports true; nothing in this class clears it again.
	 */
	public void setPurchased() {
		purchased = 1;
	}

	/**
	 * Copies only the title, id and author name. The id gets a kiosk_id_ prefix, so id 42 becomes
	 * kiosk_id_42, and the table of contents starts empty.
	 */
	public Book toHlBook() {
		Book result = new Book();

		result.setName(getTitle());
		result.setId("kiosk_id_" + getId());

		AuthorInfo authorInfo = new AuthorInfo();
		authorInfo.setName(getAuthor());
		result.setAuthor(authorInfo);

		result.setTableOfContents(new TableOfContents());
		return result;
	}

	/**
	 * Fields keep their defaults: tags is an empty Tags, and every other object field is null.
	 */
	public FullBookInfo() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first, matching the Parcel constructor, which calls super(in)
		// before reading its own fields.
		super.writeToParcel(dest, flags);
		dest.writeString(subtitle);
		dest.writeString(annotation);
		dest.writeString(ageRestriction);
		dest.writeString(type);
		dest.writeString(salesStartAt);
		dest.writeString(salesFinishAt);
		dest.writeString(redactor);
		dest.writeInt(bestseller);
		dest.writeInt(hit);
		dest.writeInt(novelty);
		dest.writeInt(free);
		dest.writeFloat(discount);
		dest.writeString(rightHolderName);
		dest.writeString(rightHolderRate);
		dest.writeString(volume);
		dest.writeString(writtenAt);
		dest.writeString(iSBN);
		// Nested objects are written with flags 0 and may be null; the constructor restores them
		// with the class loader of their own type.
		dest.writeParcelable(prices, 0);
		dest.writeParcelable(downloadInfo, 0);
		dest.writeParcelable(tags, 0);
		dest.writeInt(price);
		dest.writeInt(purchased);
		dest.writeParcelable(simpleCategories, 0);
		dest.writeString(subscriptionTrigger);
		dest.writeParcelable(fragmentDownloadInfo, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Used by Android to rebuild single instances and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<FullBookInfo> CREATOR = new Parcelable.Creator<FullBookInfo>() {
		@Override
		public FullBookInfo createFromParcel(Parcel source) {
			return new FullBookInfo(source);
		}

		@Override
		public FullBookInfo[] newArray(int size) {
			return new FullBookInfo[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. A field added to one method must
	 * be added at the same position in the other, or every later value is read from the wrong
	 * slot.
	 */
	protected FullBookInfo(Parcel in) {
		super(in);
		subtitle = in.readString();
		annotation = in.readString();
		ageRestriction = in.readString();
		type = in.readString();
		salesStartAt = in.readString();
		salesFinishAt = in.readString();
		redactor = in.readString();
		bestseller = in.readInt();
		hit = in.readInt();
		novelty = in.readInt();
		free = in.readInt();
		discount = in.readFloat();
		rightHolderName = in.readString();
		rightHolderRate = in.readString();
		volume = in.readString();
		writtenAt = in.readString();
		iSBN = in.readString();
		prices = in.readParcelable(Price.class.getClassLoader());
		downloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
		tags = in.readParcelable(Tags.class.getClassLoader());
		price = in.readInt();
		purchased = in.readInt();
		simpleCategories = in.readParcelable(SimpleCategories.class.getClassLoader());
		subscriptionTrigger = in.readString();
		fragmentDownloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
	}
}
