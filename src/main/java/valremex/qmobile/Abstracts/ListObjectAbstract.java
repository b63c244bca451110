package valremex.qmobile.Abstracts;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.Map;

import valremex.qmobile.Adapters.FilterCursorWrapper;
import valremex.qmobile.Adapters.ListObjectAdapter;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.Objects.FilterObject;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.DesingUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;

/*
* This class is used to show a list of objects and forms for adding and manage this objects. Each
* row of the list is linked to an element of the list.
* */
public abstract class ListObjectAbstract extends FragmentAbstract {
   /**
    * Objeto utilizado para crear el listado de objetos
    */
   protected CursorAdapter listObjectAdapter;
   /**
    * Cursor de la consulta a la base de datos para mostrar el listado de objetos
    */
   protected Cursor listObjectCursor;
   /**
    * Columnas a mostrar en el listado de objetos
    */
   protected ArrayList<Column> columnas;
   /**
    * Nombre del ID del object type
    */
   protected String objectTypeColumnIdName;
   /**
    * Id del objeto padre del objeto que esta en este listado
    */
   protected String objectTypeParentId;
   /**
    * The view of this object
    */
   protected View view;
   /**
    * Instancia del ListView en el que se muestran los objetos
    */
   protected ListView listObjectItems;
   /**
    * El campo de texto para filtrar los objetos
    */
   protected EditText listObjectSearchText;
   /**
    * La columna que tiene habilitada la opción de filtrar todos los objetos
    */
   private Column searchColumn;

   /*
   * This constructor is created with empty bundle of arguments in case there were no arguments
   * created when this fragment was created
   * */
   public ListObjectAbstract() {
      // Starting with an empty Bundle means getArguments() is not null even when the fragment was
      // created without arguments.
      this.setArguments(new Bundle());
   }

   /*
   * onCreate reads the arguments of this fragment. These arguments contain the objectTypeId,
   * displayId, processId and if exists an objectId and the parent objectTypeId for this object
   * */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      //Obtenemos de los argumentos del fragmento las variables necesarias
      if (getArguments() != null) {
         objectTypeId = getArguments().getString("objectTypeId");
         displayId = getArguments().getString("displayId");
         processId = getArguments().getString("processId");
         objectId = getArguments().getString("objectId");
         objectTypeParentId = getArguments().getString("objectTypeParentId");
         LogUtils.Log(getActivity(), new Exception(" objectTypeId=" + objectTypeId + ", displayId=" +
               displayId + ", processId=" + processId + ", " + "objectId=" + objectId + ", objectTypeParentId="
               + objectTypeParentId), "DisplayShow", LogUtils.Level.DEBUG, true, true);
      }
      if (objectTypeId != null) {
         //Create the databaseFactory
         databaseFactory = new DatabaseFactory(getActivity());
         queryUtils = new QueryUtils();
      } else {
         MessageUtils.showToast(getActivity(), R.string.no_objectTypeId);
      }
   }

   /*
   * Prepara la vista del listado: carga los objetos, el filtro y los botones
   * */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      //Cambiamos el subtítulo en el action bar
      if (objectId != null) {
         // This catches the NullPointerException thrown when the activity has no support action
         // bar.
         try {
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setSubtitle(objectId);
         } catch (NullPointerException e) {
            e.printStackTrace();
         }
      } else {
         try {
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setSubtitle(null);
         } catch (NullPointerException e) {
            e.printStackTrace();
         }
      }

      //Si no existe la variable objectId, usamos la ultima que fue agregada al objeto en memoria
      if (objectId == null) {
         // When no objectId was given, the last object kept in memory becomes the parent. Its
         // index value is used as objectId and its type as objectTypeParentId, so the list shows
         // the children of that object.
         Map.Entry<String, QObject> lastObject = MemoryObjectsManager
               .getLastObject();
         if (lastObject != null) {
            QObject object = lastObject.getValue();
            String objectTypeIndexColumn = ColumnManager.getObjectTypeIndexColumn(databaseFactory,
                  object.getObjectTypeId());
            if (object.fieldExists(objectTypeIndexColumn)) {
               objectId = object.getField(objectTypeIndexColumn);
               objectTypeParentId = object.getObjectTypeId();
            }
         }
         LogUtils.Log(getActivity(), new Exception("Objetos en memoria: objectId=" +
               objectId + " objectTypeParentId=" + objectTypeParentId), "DisplayShow",
               LogUtils.Level.DEBUG, true, true);
      }

      //Obtenemos el objeto listView para colocar el adapter
      listObjectItems = this.view.findViewById(R.id.list_object_items);
      DesingUtils.setListAccentColor(getActivity(), listObjectItems);
      LogUtils.Log(getActivity(), new Exception(listObjectItems != null ? "Existe un listObjectItems"
            : "No existe un listObjectItems"), "DisplayShow", LogUtils.Level.DEBUG, true, true);

      // listObjectItems is assigned before loading, so on the first load loadObjectData sets the
      // adapter and click handlers itself.
      loadObjectData();

      //Agregamos el adaptador al objeto
      if (listObjectAdapter != null) {
         listObjectItems.setAdapter(listObjectAdapter);
         addListItemClickControllers(listObjectItems);
         addListItemLongClickControllers(listObjectItems);
      }

      //Agregamos un control en la parte superior para filtrar la lista de elementos.
      setSearchControl();
      //Seteamos los botones que estan en la parte superior del listado
      addFormImageButtonsController(this.view);

      //Añadimos los botones de operacioens en este item
      addFormButtonsController(this.view);

      LogUtils.Log(getActivity(), new Exception("Mostrando Vista"), "DisplayShow",
            LogUtils.Level.DEBUG, true, true);
      return this.view;
   }

   /**
    * Esta función es usada para filtrar la lista de objetos de esta pantalla [List Object]
    * con un criterio específico.
    *
    * @param search texto por el que se filtra la columna de búsqueda
    */
   public void filterList(CharSequence search) {
      if (listObjectAdapter != null && listObjectCursor != null) {
         try {
            // contains and indexOf use Column.equals, so the Column built from the name alone must
            // compare equal to the matching listed column. Its position in columnas is then used
            // as the cursor column to filter on.
            if (columnas.contains(searchColumn)) {
               LogUtils.Log(getActivity(), new Exception("Filtrando la consulta por: "
                     + search.toString()), "DisplayShow", LogUtils.Level.DEBUG, true, true);
               // The wrapper always wraps the unfiltered listObjectCursor, not the cursor the
               // adapter currently holds. Because of this, each keystroke filters the full result
               // again and filters never stack.
               FilterCursorWrapper filterCursor = new FilterCursorWrapper(listObjectCursor,
                     search.toString(), columnas.indexOf(searchColumn));
               listObjectAdapter.swapCursor(filterCursor);
               listObjectAdapter.notifyDataSetChanged();
               LogUtils.Log(getActivity(), new Exception("Agregado CursorFilter para filtrar los"
                     + " objetos de la pantalla"), "DisplayShow", LogUtils.Level.DEBUG, true, true);
            }
         } catch (Exception e) {
            LogUtils.Log(getActivity(), e, "DisplayShow", LogUtils.Level.DEBUG, true, true);
         }
      }
   }

   protected void getListObjectCursor() {
      //Obtenemos las columnas a incluir en el adaptador para este Objeto
      columnas = ColumnManager.getColumnsByDisplay(databaseFactory, displayId, objectTypeId, processId);

      //Iniciamos la preparación para obtener los datos de la base de datos que se mostraran en el listado
      String parentName;
      FilterObject filterObject;
      if (columnas.size() > 0) {
         // The object type name comes from the first column only, so all columns of a display are
         // taken to belong to the same object type.
         String objectTypeName = columnas.get(0).getObjectType();
         objectTypeColumnIdName = ColumnManager.getObjectTypeIndexColumn(databaseFactory, objectTypeId);
         String getListIdQuery;
         String[] selectionArgs;

         //Preparamos la búsqueda.
         parentName = getParentName();
         // A filter kept in memory for this object type adds its conditions to the list query.
         filterObject = MemoryObjectsManager.findFilterByObjectType(objectTypeName);
         getListIdQuery = QueryUtils.getObjectListIdQuery(columnas, objectTypeName, parentName,
               filterObject, databaseFactory);

         // The arguments are bound in order to the placeholders of getListIdQuery: the parent
         // objectId first, then one value per filter field, with two for a desde/hasta pair.
         ArrayList<String> selectionArgsList = new ArrayList<>();
         // The objectId is bound only when a parent name was found, since getObjectListIdQuery
         // received the same parentName and has a parent placeholder only then.
         if (parentName != null && objectId != null) {
            selectionArgsList.add(objectId);
         }
         if (filterObject != null) {
            ArrayList<String[]> filterArray = filterObject.getFields();
            for (int i = 0; i < filterArray.size(); i++) {
               String[] filterArgs = filterArray.get(i);
               // A "desde" entry and the "hasta" entry right after it form one range. The "desde"
               // branch binds both values and the "hasta" entry is then skipped, so the "hasta"
               // entry must directly follow its "desde" entry in getFields().
               if (filterArgs[2].equalsIgnoreCase("hasta")) {
                  continue;
               } else if (filterArgs[2].equalsIgnoreCase("desde")) {
                  selectionArgsList.add(filterArgs[1]);
                  // This reads the next entry without checking the list size, so a "desde" entry
                  // is never expected to be the last one.
                  filterArgs = filterArray.get(i + 1);
                  selectionArgsList.add(filterArgs[1]);
                  continue;
               } else if (filterArgs[2].equalsIgnoreCase("like")) {
                  String columnTypeName = ColumnManager.getObjectTypeColumnDBType(databaseFactory,
                        objectTypeName, filterArgs[0]);
                  //Si es de tipo "valremex.qmobile.QTypes.QDateTime", entonces tratara diferente ya que el
                  //valor viene con la hora tambien, ejemplo: 2017-03-21 17:39:29 y la idea es que esta nos
                  //devuelva todos los objetos del dia, por eso nos quedamos solo con la parte anterior
                  //al primer espacio

                  String filterArg1 = filterArgs[1];
                  if (columnTypeName.equals("valremex.qmobile.QTypes.QDateTime")) {
                     // This keeps only the date before the first space, so "2017-03-21 17:39:29"
                     // becomes "2017-03-21" and is bound as "%2017-03-21%", which matches every
                     // object of that day.
                     filterArg1 = filterArgs[1].substring(0, filterArgs[1].indexOf(" "));
                  }
                  //El filtro like rodea el valor con los caracteres % para buscar coincidencias parciales
                  selectionArgsList.add("%" + filterArg1 + "%");
               } else {
                  selectionArgsList.add(filterArgs[1]);
               }
            }
         }
         //Buscamos los id de los objetos que cumplen la condición
         LogUtils.Log(this.getActivity(), new Exception("ListObjectQuery: " + getListIdQuery + " "
               + TextUtils.join(",", selectionArgsList)), "DisplayShow", LogUtils.Level.DEBUG, true, true);

         selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);

         //Get the Cursor from the databaseFactory
         listObjectCursor = DatabaseUtils.getCursorFromQuery(true, databaseFactory, getListIdQuery,
               selectionArgs, true, getActivity());
      } else {
         LogUtils
               .Log(getActivity(), new Exception("No hay columnas para esta ejecución"), "DisplayShow",
                     LogUtils.Level.DEBUG, true, true);
      }
   }

   /**
    * This function is used to load the objects data from the databaseFactory to the list
    */
   protected void loadObjectData() {
      try {
         getListObjectCursor();
         if (listObjectCursor != null) {
            //Log the code for each of the objects found in the databaseFactory
            String objectCodes = "";
            // This is a do-while, so it reads the row the cursor is already on before moving. That
            // row is counted even though moveToNext has not been called yet.
            do {
               objectCodes += " " + listObjectCursor.getString(listObjectCursor.getColumnIndex("Code"));
            } while (listObjectCursor.moveToNext());
            // This rewinds the cursor after the logging loop, so the adapter starts from the first
            // row and not past the last one.
            listObjectCursor.moveToFirst();
            LogUtils.Log(getActivity(), new Exception("Se encontró un cursor con "
                  + listObjectCursor.getCount() + " Objetos, Los codes son: " + objectCodes), "DisplayShow",
                  LogUtils.Level.INFO, true, true);

            if (listObjectAdapter != null) {
               listObjectAdapter.changeCursor(listObjectCursor);
               listObjectAdapter.notifyDataSetChanged();
               LogUtils.Log(getActivity(), new Exception("Ya existia previamente un adaptador, se " +
                     "hizo swap y notifyDataSetChanged"), "DisplayShow", LogUtils.Level.DEBUG,
                     true, true);
            } else {

               //Creamos el adaptador que se usara para crear cada elemento de la lista
               listObjectAdapter = new ListObjectAdapter(getActivity(), listObjectCursor, columnas);

               if (listObjectItems != null) {
                  //Agregamos el adaptador al objeto y los controladores a cada item del listado
                  listObjectItems.setAdapter(listObjectAdapter);
                  addListItemClickControllers(listObjectItems);
                  addListItemLongClickControllers(listObjectItems);
               }
               //Notificamos al adaptador de cambios para que actualice el listado
               listObjectAdapter.notifyDataSetChanged();

               LogUtils.Log(getActivity(), new Exception("Creamos un adaptador y lo agregamos a nuestro" +
                     " listObjectItems"), "DisplayShow", LogUtils.Level.DEBUG, true, true);
            }
         } else {
            LogUtils.Log(getActivity(), new Exception("No se encontro ningun cursor"), "DisplayShow",
                  LogUtils.Level.DEBUG, true, true);
            // With no cursor, the old rows are removed from an existing adapter so that stale
            // objects are not shown with the empty view.
            if (listObjectAdapter != null) {
               listObjectAdapter.changeCursor(null);
               listObjectAdapter.notifyDataSetChanged();
               LogUtils.Log(getActivity(), new Exception("Eliminamos el viejo adaptador"), "DisplayShow",
                     LogUtils.Level.DEBUG, true, true);
            }
            //Despues de borrar el cursor anterior, agregamos la vista que indica que no hay datos
            if (view != null) {
               View emptyView = view.findViewById(R.id.emptyListElem);

               if (emptyView != null) {
                  emptyView.setVisibility(View.VISIBLE);
                  if (listObjectItems != null) {
                     listObjectItems.setEmptyView(emptyView);
                     LogUtils.Log(getActivity(), new Exception("Se agrego la vista vacia a la nueva vista"),
                           "DisplayShow", LogUtils.Level.DEBUG, true, true);
                  }
               } else {
                  LogUtils.Log(getActivity(), new Exception("No se encontró la vista Empty"), "DisplayShow",
                        LogUtils.Level.DEBUG, true, true);
               }
            } else {
               LogUtils.Log(getActivity(), new Exception("No existe la vista para agregar el mensaje vacio"),
                     "DisplayShow", LogUtils.Level.DEBUG, true, true);
            }
         }
      } catch (Exception e) {
         // Any failure while loading, including one in the filter argument loop, ends here and
         // shows a database error toast.
         LogUtils.Log(this.getActivity(), e, "DisplayShow", LogUtils.Level.DEBUG, false, true);
         e.printStackTrace();
         MessageUtils.showToast(getActivity(), R.string.database_error);
      }
   }

   /**
    * Agrega un control de filtrado a la vista del listado que permite filtrar los objetos
    * mostrados por el adaptador
    */
   private void setSearchControl() {
      String searchColumnQuery = QueryUtils.getsearchColumn();
      // The order of the values must match the placeholders of getsearchColumn(): processId first,
      // then displayId.
      String[] selectionArgs = {this.processId, this.displayId};
      Cursor columnNameCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, searchColumnQuery,
            selectionArgs, false, null);
      //Si tenemos una columna habilitada para realizar la busqueda, agregamos el objeto para buscar
      //en dicha columna
      if (columnNameCursor != null) {
         LogUtils.Log(getActivity(), new Exception("Agregamos el control filtro"), "DisplayShow",
               LogUtils.Level.DEBUG, true, true);
         // This reads the first column without moving the cursor, so it relies on the cursor
         // already being on a row, as in loadObjectData.
         String columnName = columnNameCursor.getString(0);

         searchColumn = new Column(columnName);

         //Agregamos el ViewSearch a la vista y lo asociamos con una tarea de filtrado en el
         //adaptador
         LinearLayout searchView = (LinearLayout) view.findViewById(R.id.list_object_search_view);
         ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(),
               DesingUtils.getThemeId(getActivity()));
         ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.WRAP_CONTENT);
         listObjectSearchText = new EditText(themeWrapper);
         listObjectSearchText.setLayoutParams(layoutParams);
         listObjectSearchText.setHint("Buscar");
         listObjectSearchText.setSingleLine();
         DesingUtils.setIcon(getActivity(), listObjectSearchText, "search", "left");
         searchView.addView(listObjectSearchText);
         // The list is filtered again on every text change, and an empty search text filters with
         // an empty string.
         listObjectSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               filterList(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               //Nothing to do here
            }

            @Override
            public void afterTextChanged(Editable s) {
               //Nothing to do here
            }
         });

         // The cursor is closed only after its value has been read into searchColumn.
         columnNameCursor.close();
      }
   }

   /**
    * Get the display name of the parent object form
    *
    * @return String name of the parent object form
    */
   protected String getParentName() {
      String parentName;
      // No parent name is looked up when the parent type is missing or equals this type. The null
      // return then builds the list query without a parent condition.
      if (objectTypeParentId != null && !objectTypeParentId.equals(objectTypeId)) {
         try {

            String parentNameQuery = QueryUtils.getParentNameQuery();
            String[] selectionArgs = {objectTypeParentId, objectTypeId};

            //Get the Cursor from the databaseFactory
            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory,
                  parentNameQuery, selectionArgs, false, null);
            // The cursor is closed only on this path. A null cursor also ends in a null return.
            if (cursor != null) {
               parentName = cursor.getString(0);
               cursor.close();
               return parentName;
            }
         } catch (SQLiteException e) {
            e.printStackTrace();
            LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
            MessageUtils.showToast(getActivity(), R.string.database_error);
         }
      }
      return null;
   }

   /**
    * Reloads the objects of the list
    */
   @Override
   public void refreshData() {
      this.loadObjectData();
   }

   /**
    * Returns the id column of the object type mapped to the selected list item
    */
   @Override
   public SimpleArrayMap<String, String> getFormValues() {
      SimpleArrayMap<String, String> formValues = new SimpleArrayMap<>();
      // The key is the id column name set in getListObjectCursor. It stays null if the display has
      // no columns.
      formValues.put(objectTypeColumnIdName, listItemId);
      return formValues;
   }
}
