package com.briviza.services.portfolio.model;

import static com.briviza.services.portfolio.debug.log.DpsLogCategory.DATABASE;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * One collection element placed in a {@link CardMatrix}. The matrix is stored serialized in its
 * collection's row, so a card writes only the id of its collection element and its location; after
 * deserialization the element is loaded again from the database on first use.
 */
public class Card implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the constructor, or loaded lazily by id after deserialization.
     */
    private transient volatile CollectionElement _collectionElement;
    private int _collectionElementId;

    /**
     * Null until {@link CardMatrix#add(int, int, Card)} places the card.
     */
    private CardMatrix.MatrixIndex _location = null;

    public Card(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
        _collectionElementId = collectionElement.getId();
    }

    /**
     * Returns null only when a deserialized card's element can no longer be loaded.
     */
    public CollectionElement getCollectionElement() {
        if (_collectionElement == null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    // The DAO's object cache hands back the instance already in memory, if any.
                    _collectionElement = CollectionElement.getDao().queryForId(_collectionElementId);
                } catch (SQLException e) {
                    DpsLog.e(DATABASE, e, "Failed to load CollectionElement %d of a card", _collectionElementId);
                }
            }
            if (_collectionElement == null) {
                DpsLog.w(DATABASE, "CollectionElement %d of a card is not in the database", _collectionElementId);
            }
        }
        return _collectionElement;
    }

    public ContentElement<?> getContentElement() {
        CollectionElement element = getCollectionElement();
        return element != null ? element.getContentElement() : null;
    }

    /**
     * The template of the card's collection element; null if it has none.
     */
    public CardTemplate getTemplate() {
        CollectionElement element = getCollectionElement();
        return element != null ? element.getCardTemplate() : null;
    }

    public CardMatrix.MatrixIndex getLocation() {
        return _location;
    }

    void setLocation(CardMatrix.MatrixIndex location) {
        _location = location;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // To allow for version checking
        out.writeLong(serialVersionUID);
        // The element gets its generated id when it is first persisted, which may be after this
        // card was made, so the id is read again here.
        CollectionElement element = _collectionElement;
        out.writeInt(element != null ? element.getId() : _collectionElementId);
        out.writeBoolean(_location != null);
        if (_location != null) {
            out.writeInt(_location.row);
            out.writeInt(_location.column);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // The serial version is read and ignored
        in.readLong();
        _collectionElementId = in.readInt();
        if (in.readBoolean()) {
            int row = in.readInt();
            _location = new CardMatrix.MatrixIndex(row, in.readInt());
        }
    }
}
