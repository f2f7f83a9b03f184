package com.jalranex.drotrlocal.adapter;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.model.ConversationWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The type Conversation adapter.
 *
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    private ConversationClickListener listener;
    /**
     * The Date format.
     *
     * Формат отображения данных
     */
    private SimpleDateFormat dateFormat;
    /**
     * Items are ordered by the callback's compare, which defers to the comparator field.
     */
    private final SortedList<ConversationWrapper> items;

    /**
     * Сортировка диалогов
     *
     */
    private final Comparator<ConversationWrapper> comparator;
    /**
     * Флаг режима выделения.
     * Если флаг поднят - диалоги можно отмечать.
     *
     * Если флаг опущен - нажатие на диалог передается слушателю.
     *
     */
    private boolean selectionMode;

    /**
     * Instantiates a new Conversation adapter.
     * конструктор
     * @param rawItems the raw items
     * @param comparator the comparator
     * @param listener the listener
     */
    public ConversationAdapter(List<ConversationWrapper> rawItems, Comparator<ConversationWrapper> comparator,
                               ConversationClickListener listener) {

        Class conversationClass = ConversationWrapper.class;
        // The callback reads comparator when compare runs, not when the callback is built. The
        // constructor assigns comparator before calling setItems; moving setItems above that
        // assignment would hand compare a null comparator.
        this.items = new SortedList<>(conversationClass, new SortedList.Callback<ConversationWrapper>() {

            @Override
            public int compare(ConversationWrapper o1, ConversationWrapper o2) {
                return ConversationAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public void onInserted(int position, int count) {
                ConversationAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                ConversationAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                ConversationAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int positionStart, int itemCount) {
                ConversationAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }

            // areContentsTheSame compares by equals and areItemsTheSame compares by reference identity. Keep the two distinct
            // when changing ConversationWrapper.
            @Override
            public boolean areContentsTheSame(ConversationWrapper item1, ConversationWrapper item2) {
                return item1.equals(item2);
            }

            @Override
            public boolean areItemsTheSame(ConversationWrapper item1, ConversationWrapper item2) {
                return item1 == item2;
            }
        });

        this.listener = listener;
        this.comparator = comparator;
        setItems(rawItems);
        initDateFormat();
    }

    /*
            Установка формата отображения времени и даты диалога
     */
    private void initDateFormat() {
        // Shows hour:minute, three spaces, then day.month.year, in the device's default locale and
        // time zone.
        dateFormat = new SimpleDateFormat("HH:mm   dd.MM.yyyy", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Enable selection.
     *
     * устанавливает флаг selectionMode
     */
    public void enableSelection() {
        // This only acts when switching into selection mode, so repeated calls reach notifyDataSetChanged() once.
        if (!selectionMode) {
            selectionMode = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Clear selection.
     *
     * опускает флаг selectionMode и снимает отметки
     */
    public void clearSelection() {
        // Every item is unchecked, even when selection mode was already off.
        selectionMode = false;

        for (int i = 0; i< items.size(); i++) {
            ConversationWrapper item = items.get(i);
            item.setChecked(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Gets selected items.
     * возвращает отмеченные диалоги
     * @return the selected items
     */
    public List<ConversationWrapper> getSelectedItems() {
        // The checked items are passed on to replaceAll through refreshItems, so reading the
        // selection also changes the adapter's contents.
        List<ConversationWrapper> selectedItems = getCheckedItems();
        refreshItems(selectedItems);

        return selectedItems;
    }

    /*
        берет данные из items
        возвращает отмеченные диалоги
    */
    public List<ConversationWrapper> getCheckedItems() {
        List<ConversationWrapper> checkedItems = new ArrayList<>();

        for (int index = 0; index < items.size(); index++) {
            ConversationWrapper item = items.get(index);

            if (item.isChecked()) {
                checkedItems.add(item);
            }
        }
        return checkedItems;
    }
    /*
        передает список в replaceAll
    */
    private void refreshItems(List<ConversationWrapper> itemsToDelete) {
        replaceAll(itemsToDelete);
    }

    /**
     * Creates and initializes view holder.
     * Создание элемента списка из item_saved_dialog_meetup
     * @param parent   the parent
     * @param viewType the view type
     * @return ConversationViewHolder conversation view holder
     */
    public ConversationViewHolder createConversationViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saved_dialog_meetup, parent, false);
        return new ConversationViewHolder(v);
    }

    /**
     * Bind conversation.
     *
     * получаем элемент
     * вытаскиваем время начала диалога и
     * заполняем поля и флаг:
     *          время
     *          имя гостя
     *          флаг страны
     *          checkBox
     *
     * @param holder   the holder
     * @param position the position
     */
    public void bindConversation(ConversationViewHolder holder, int position) {
        ConversationWrapper item = items.get(position);

        String time = dateFormat.format(new Date(item.getDate()));
        holder.timeView.setText(time);

        String guestName = item.getGuestName();
        holder.nameView.setText(guestName);

        String url = String.format("file:///android_asset/flags/%s.png", item.getCountryCode().toLowerCase(Locale.ROOT));

        Picasso.get()
                .load(url)
                .placeholder(android.R.drawable.presence_invisible)
                .into(holder.flagView);

        // Visibility is set in both branches because holders are reused. The check mark is
        // refreshed only while selection mode is on.
        if (selectionMode) {
            holder.editModeLayout.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isChecked());
        }else {
            holder.editModeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        bindConversation(holder, position);
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createConversationViewHolder(parent, viewType);
    }

    /**
     * Устанавливает данные в адаптер
     *
     * @param rawItems элементы установки
     */
    public void setItems(List<ConversationWrapper> rawItems) {
        items.addAll(rawItems);
    }

    /**
     * Обновление данных адаптера
     *
     * @param items список обновленных элементов
     */
    public void replaceAll(List<ConversationWrapper> items) {
        this.items.beginBatchedUpdates();

        for (ConversationWrapper item : items) {
            this.items.remove(item);
        }

        this.items.endBatchedUpdates();
    }

    /**
     * Update items.
     * обрабатывает диалоги, которых нет в списке, и добавляет список
     * @param items the items
     */
    public void updateItems(List<ConversationWrapper> items) {
        this.items.beginBatchedUpdates();

        // This walks from the last index down to 0. Each item missing from the new list goes to
        // items.remove(item) before the rest of the new list is passed in.
        List<ConversationWrapper> toAdd = new ArrayList<>(items);
        for (int index = this.items.size() - 1; index >= 0; index--) {
            ConversationWrapper item = this.items.get(index);

            // contains relies on ConversationWrapper.equals.
            if (!items.contains(item)) {
                this.items.remove(item);
            } else {
                toAdd.remove(item);
            }
        }

        this.items.addAll(toAdd);
        this.items.endBatchedUpdates();
    }

    /**
     * The interface Conversation click listener.
     */
    public interface ConversationClickListener {
        /**
         * On conversation click.
         * запуск диалога
         * @param conversation the conversation
         */
        void onConversationClick(ConversationWrapper conversation);

        /**
         * On selection started.
         * начало выделения диалогов
         */
        void onSelectionStarted();
    }

    /**
     * Holder для диалога
     */
    class ConversationViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private ImageView flagView;
        private RadioButton checkBox;
        private FrameLayout itemLayout;
        private FrameLayout editModeLayout;

        ConversationViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            flagView = (ImageView) itemView.findViewById(R.id.iv_flag);
            checkBox = (RadioButton) itemView.findViewById(R.id.rb_check);
            itemLayout = (FrameLayout) itemView.findViewById(R.id.ui_item);
            editModeLayout = (FrameLayout) itemView.findViewById(R.id.ui_edit_mod);

            // Hidden when the holder is created; bindConversation sets it again on every bind.
            editModeLayout.setVisibility(View.GONE);

            itemLayout.setOnClickListener(v -> {
                // getAdapterPosition() is read inside the listener, at click time, not when the holder is built.
                int clickedPosition = getAdapterPosition();
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                ConversationWrapper wrapper = items.get(clickedPosition);

                // In selection mode a click toggles the mark. Otherwise the click goes to the
                // listener, and it is dropped when there is no listener.
                if (selectionMode) {
                    wrapper.setChecked(!wrapper.isChecked());
                    ConversationAdapter.this.notifyItemChanged(clickedPosition);
                } else {
                    if (listener != null) {
                        listener.onConversationClick(wrapper);
                    }
                }
            });

            itemLayout.setOnLongClickListener(v -> {
                if (listener != null) {
                    int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    ConversationWrapper conversation = items.get(clickedPosition);
                    // This only marks the item; selectionMode is not changed here.
                    conversation.setChecked(true);
                    listener.onSelectionStarted();
                    return true;
                } else {
                    return false;
                }
            });
        }
    }
}
