package co.com.quasato.videocallplg.base;

/**
 * View side of a view/presenter pair; T is the presenter type.
 */
public interface BaseIView<T> {


    /**
     * Set del presenter
     *
     * @param presenter presenter a asignar
     */
    void setPresenter(T presenter);

    void finishView();

}
