/*
 * Captures one photo as evidence for the object named in the fragment arguments and then hands
 * control to the next screen. onCreate creates a temp JPEG in a .temp folder under the app's
 * external pictures directory and starts the camera with that file as output; when saved state is
 * present it restores the path instead of launching again. onActivityResult checks that the camera
 * wrote a non-empty file and stores it through EvidenceFileManager. It then asks the database for
 * the ok or cancel controller of the current process and display, which it passes to the activity
 * listener. Errors open a modal dialog whose Ok button routes to the cancel controller.
 */
package valremex.qmobile.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.collection.SimpleArrayMap;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import valremex.qmobile.Abstracts.FragmentAbstract;
import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Interfaces.OnFragmentInteractionListener;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Manager.EvidenceFileManager;
import valremex.qmobile.Manager.FunctionManager;
import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.R;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.MessageUtils;
import valremex.qmobile.Util.QueryUtils;
import valremex.qmobile.Util.StringUtils;

public class PhotoFragment extends FragmentAbstract {
  /**
   * Shared by all instances: it goes up by one in each constructor call and is only read for the
   * log line below, so it counts constructions in this process.
   */
  public static int CountPhotoFragment=0;
  /**
   * Request code passed to startActivityForResult; onActivityResult ignores results that carry any
   * other code.
   */
  private final int REQUEST_TAKE_PHOTO = 1;
   private AlertDialog dialog;
   /**
    * Saved and restored together with the photo path across recreation; onActivityResult resets it
    * to false.
    */
   private boolean cameraStarted;
   private FunctionManager functionManager;
  /**
   * Absolute path of the temp file the camera writes to. It survives recreation through the
   * "currentPath" key, so a rebuilt fragment still finds the photo when the result arrives.
   */
  private String mCurrentPhotoPath;
  /**
   * File for mCurrentPhotoPath; it stays null until generateImageFile succeeds, and onCreate uses
   * that as its success test.
   */
  private File photoFile;

  public PhotoFragment() {
    super();
    // Required empty public constructor
    setArguments(new Bundle());
    CountPhotoFragment++;
    LogUtils.Log(getActivity(), new Exception(String.valueOf(CountPhotoFragment)), "PhotoFragment.Ctro.CountPhotoFragment:", LogUtils.Level.INFO, true, true);
  }



  /**
   * Procesa el resultado de la camara: guarda la evidencia y navega al controller de ok o de cancelacion.
   * @param requestCode codigo de la solicitud
   * @param resultCode resultado de la camara
   * @param intent la intencion recibida
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Comprobamos que la foto se hizo correctamente
    try {
      LogUtils.Log(getActivity(), new Exception("Recibiendo resultados de la camara"), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);

     // Reloads the in-memory objects from file before anything else, so the evidence save and a
     // later getFormValues work against a filled store even if this fragment was recreated while
     // the camera was open.
     MemoryObjectsManager.getMemoryObjectsFromFile(getActivity(), false);

     cameraStarted=false;
     if (requestCode == REQUEST_TAKE_PHOTO) {
       if (mListener != null) {
         String okControllerId;
         // Success needs both RESULT_OK and a non-empty file, and File.length() also returns 0 for
         // a missing file. If the user backs out, RESULT_CANCELED goes to the cancel controller; a
         // camera that reports OK but wrote nothing goes there too. A 2 MB photo with RESULT_OK is
         // saved and uses the ok controller. The intent is not read because the image is written
         // to the EXTRA_OUTPUT file.
         if (resultCode == Activity.RESULT_OK && new File(mCurrentPhotoPath).length()>0) {
           LogUtils.Log(getActivity(), new Exception("Result OK de foto"), "CapturaEvidencia", LogUtils.Level.INFO, true, true);
           LogUtils.Log(getActivity(), new Exception("Tamaño del archivo guardado " + photoFile.length()), "CapturaEvidencia", LogUtils.Level.INFO, true, true);
           // Saves the file at mCurrentPhotoPath as photo-type evidence, using the databaseFactory
           // built in onCreate.
           EvidenceFileManager.saveObjectDB(getActivity(), databaseFactory, mCurrentPhotoPath, Constant.EVIDENCE_TYPE_PHOTO);
           okControllerId = getOkControllerId();
         } else { // La captura fallo o el archivo esta vacio
           LogUtils.Log(getActivity(), new Exception("Result NotOK de foto, tamaño de la foto: " + new File(mCurrentPhotoPath).length()), "CapturaEvidencia", LogUtils.Level.INFO, true, true);
           okControllerId = getCancelControllerId();
         }
         // A null id means the lookup found nothing or failed; the user then stays on this screen
         // and sees a toast.
         if (okControllerId != null) {
           LogUtils.Log(getActivity(), new Exception("Ejecutando onFragmentOperationListener ControllerId: " + okControllerId + ", ObjectId " + objectId), "CapturaEvidencia", LogUtils.Level.INFO, true, true);
           mListener.onFragmentInteractionListener(okControllerId, objectId, null);
         } else {
           LogUtils.Log(getActivity(), new Exception("No existe el controllerID para la siguiente pantalla"), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
           MessageUtils.showToast(getActivity(), R.string.no_controller_id);
         }
       } else {
         LogUtils.Log(getActivity(), new Exception("No hay listener"), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
       }
     }
   }
    catch (Exception ex){
        // Any failure in the handling above, including the save, ends in the modal dialog, whose
        // Ok button runs sendBackDisplay toward the cancel controller.
        LogUtils.Log(getActivity(), ex, "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
       showDialog(ex.getMessage());
   }
  }

  /**
   * Not cancelable, so the user can only leave through Ok, which runs sendBackDisplay; the dialog
   * is kept in the dialog field.
   */
  private void showDialog(String message) {
    dialog = new AlertDialog.Builder(getActivity())
      .setMessage(message)
      .setPositiveButton("Ok", sendBackDisplay)
      .setCancelable(false)
      .show();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Obtenemos los argumentos y lugar de donde se hizo el llamado.
    if (getArguments() != null) {
      // Keys the caller did not put in the arguments come back as null.
      objectTypeId = getArguments().getString("objectTypeId");
      objectId = getArguments().getString("objectId");
      displayId = getArguments().getString("displayId");
      processId = getArguments().getString("processId");

      LogUtils.Log(getActivity(), new Exception(" objectTypeId="+ objectTypeId + ", displayId="+ displayId + ", processId=" + processId + ", objectId=" + objectId), "CapturaEvidencia", LogUtils.Level.INFO, true, true);
    }
    // Everything below depends on objectTypeId, including the database helpers that the controller
    // lookups in onActivityResult need; without it the fragment only shows a toast.
    if(objectTypeId != null) {
      // Built before the branch, so a fragment restored after recreation can still query
      // controllers when the camera result arrives.
      databaseFactory = new DatabaseFactory(getActivity());
      queryUtils = new QueryUtils();

      // Saved state means the camera was already started for this fragment; restoring the path
      // instead of relaunching avoids a second capture and a second temp file.
      if(savedInstanceState != null){
        cameraStarted = savedInstanceState.getBoolean("cameraStarted");
        if ((mCurrentPhotoPath = savedInstanceState.getString("currentPath")) != null) {
          photoFile = new File(mCurrentPhotoPath);
        }
        LogUtils.Log(getActivity(), new Exception("Contenia SavedInstanceState CameraStarted: "+ cameraStarted +
          ", CurrentPhotoPath: "+ (mCurrentPhotoPath == null ? "" : mCurrentPhotoPath)+
          ", Photofile: "+ (photoFile != null ?  photoFile.getAbsolutePath() : "")+
          ","+ (photoFile != null ?  photoFile.getName() : "") +"," + (photoFile != null ?  photoFile.exists() : "")
          ), "DisplayShow", LogUtils.Level.DEBUG, true, true);
      }
      else {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Stops when there is no activity or no app that handles ACTION_IMAGE_CAPTURE; no file is
        // created and no result will arrive.
        if(getActivity()==null || takePictureIntent.resolveActivity(getActivity().getPackageManager()) == null){ // Checamos que se pueda manejar el intent de la camara
          LogUtils.Log(getActivity(), new Exception("No se pudo resolver ACTION_IMAGE_CAPTURE"), "CapturaEvidencia", LogUtils.Level.WARN, true, true);
          return;
        }

        // Cleared so the null check below reflects only this attempt, not a file left by an
        // earlier call such as refreshData.
        photoFile = null;

        try {
          // generateImageFile catches its own exceptions, so a failure shows up as photoFile still
          // being null, which the check below handles.
          generateImageFile(getActivity());
        }
        catch (Exception ex){
          LogUtils.Log(getActivity(), ex, "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
          MessageUtils.showToast(getActivity(), R.string.create_file_error);
          showDialog("Error al crear el archivo " + ex.getMessage());
          return;
        }

        if(photoFile == null){
          MessageUtils.showToast(getActivity(), R.string.create_file_error);
          return;
        }

        try {

          LogUtils.Log(getActivity(), new Exception("Abriendo la camara"), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
          // Continue only if the File was successfully created
          Uri photoURI = FileProvider.getUriForFile(getActivity(),
            "valremex.qmobile.fileprovider",
            photoFile);
          // The authority given to getUriForFile must match a FileProvider the app declares, and
          // the .temp folder must be one of its configured paths, or getUriForFile throws.
          // EXTRA_OUTPUT makes the camera write the full image to this content URI.
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
          // The result comes back to onActivityResult with REQUEST_TAKE_PHOTO.
          startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
        catch (Exception ex){
          // A failure here is only logged: the user sees no message and no result arrives.
          LogUtils.Log(getActivity(), ex, "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
        }
      }
    }
    else{
      MessageUtils.showToast(getActivity(), R.string.no_objectTypeId);
      LogUtils.Log(getActivity(), new Exception("No se proporciono el ObjectTypeId"), "CapturaEvidencia", LogUtils.Level.WARN, true, true);
    }
  }

  private void generateImageFile(Context context) throws IOException {
    try{
      // The prefix is objectTypeId, "_", objectId and "_", passed through the special-character
      // filter. createTempFile appends a generated unique part and .jpg, so each call creates a
      // new file, and a prefix under three characters makes it throw IllegalArgumentException,
      // caught below.
      String imageFileName = StringUtils.GetStringWhithoutSpecialCharacters(objectTypeId + "_" + objectId + "_");
      // Directorio de imagenes propio de la aplicacion, subcarpeta oculta .temp
      File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      // Photos go into a .temp subfolder of the app-specific pictures directory; if
      // getExternalFilesDir returns null, the resulting NullPointerException is caught below and
      // photoFile stays null.
      storageDir = new File(storageDir.getAbsolutePath() + "/" +".temp"+ "/");
      if (!storageDir.exists()) {
        // mkdir is tried only after mkdirs fails; if neither creates the folder, createTempFile
        // throws an IOException, which is caught below.
        if (!storageDir.mkdirs()) {
          storageDir.mkdir();
        }
      }
      LogUtils.Log(getActivity(), new Exception("ImageFileGenerado. Evidencia oculta"), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);

      // Crea el archivo temporal de la imagen
      photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);

      // Set only after the file was created, so a failed attempt leaves mCurrentPhotoPath
      // unchanged.
      mCurrentPhotoPath = photoFile.getAbsolutePath();
      LogUtils.Log(getActivity(), new Exception("ImageFileGenerado " + mCurrentPhotoPath), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
      LogUtils.Log(getActivity(), new Exception("ImageFileGenerado " + photoFile.getName()), "CapturaEvidencia", LogUtils.Level.DEBUG, true, true);
    }
    catch (Exception e){
      // Swallows every exception, so callers can detect failure only through photoFile being null.
      LogUtils.Log(getActivity(), e, "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
    }
  }

  /**
   * Obtiene el ControllerId que se requiere
   */
  private String getOkControllerId() {
    // Returns the first column of the first row as a string, or null when the cursor is null or a
    // SQLiteException occurs.
    String controllerId = null;
    try {
      // Se proporciona tipo 6 -> ok, processId, displayId actual
      String getNextControllerToGo = queryUtils.getControllerQuery(true);
      // Arguments in the order the controller query expects: the ok controller type, then the
      // processId and displayId of this screen.
      String[] args = new String[]{Constant.RESULT_OK_CONTROLLER, processId, displayId};
      Cursor actionQueryCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, getNextControllerToGo, args, false, null);
      if (actionQueryCursor != null) {
        actionQueryCursor.moveToFirst();
        controllerId = String.valueOf(actionQueryCursor.getInt(0));
        actionQueryCursor.close();
      }
    } catch (SQLiteException e){
      LogUtils.Log(getActivity(), e, "CapturaEvidencia", LogUtils.Level.ERROR, true, true);
      MessageUtils.showToast(getActivity(), R.string.database_error);
    }
    return controllerId;
  }

  /**
   * Obtiene el ControllerId que se requiere
   */
  private String getCancelControllerId() {
    String controllerId = null;
    try {
      // Se proporciona tipo 7 -> cancel, processId, displayId actual
      String getNextControllerToGo = queryUtils.getControllerQuery(true);
      // Same query as getOkControllerId but with the cancel type, so both lookups depend on the
      // processId and displayId read in onCreate.
      String[] args = new String[]{Constant.RESULT_CANCEL_CONTROLLER, processId, displayId};
      Cursor actionQueryCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, getNextControllerToGo, args, false, null);
      if (actionQueryCursor != null) {
        actionQueryCursor.moveToFirst();
        controllerId = String.valueOf(actionQueryCursor.getInt(0));
        actionQueryCursor.close();
      }
    } catch (SQLiteException e){
      e.printStackTrace();
      LogUtils.Log(getActivity(), e, "DatabaseError", LogUtils.Level.ERROR, false, true);
      MessageUtils.showToast(getActivity(), R.string.database_error);
    }
    return controllerId;
  }


  // Al aceptar el dialogo de error se regresa a la pantalla de cancelacion.
  private final DialogInterface.OnClickListener sendBackDisplay = new DialogInterface.OnClickListener() {
    @Override
    public void onClick (DialogInterface dialog, int which) {
      // Looked up when Ok is clicked, not when the dialog opened.
      String cancelControllerId = getCancelControllerId();
      if (cancelControllerId != null) {
        // Without an attached listener, the click only closes the dialog.
        if (mListener != null)
          mListener.onFragmentInteractionListener(cancelControllerId, objectId, null);
      } else {
        MessageUtils.showToast(getActivity(), "No hay pantalla de regreso y ocurrio un error");
      }
    }
  };

  @Override
  public void refreshData() {
    Log.i("Foto", "Pantalla creada");
    // Calling onCreate with null takes the fresh-start branch again, which creates a new temp file
    // and launches the camera again even if a capture was started before.
    onCreate(null);
  }

  @Override
  public SimpleArrayMap<String, String> getFormValues() {
    // Returns a map with one entry, from the index column name to its value in the in-memory
    // "Evidencia" object, or null when that object or that field is missing.
    SimpleArrayMap<String, String> formValues = new SimpleArrayMap<>();
    try {
      QObject qObject = MemoryObjectsManager.getObject("Evidencia");
      if (qObject != null) {
        String idColumStr = ColumnManager.getObjectTypeIndexColumn(databaseFactory, qObject.getObjectTypeId());
        if (qObject.fieldExists(idColumStr)) {
          formValues.put(idColumStr, qObject.getField(idColumStr));
          return formValues;
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // An index error while reading the object is swallowed, and the method returns null.
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement the listener; otherwise attaching fails with a
      // ClassCastException that names the activity.
      mListener = (OnFragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }

  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so a camera result that arrives after detach takes the no-listener branch in
    // onActivityResult.
    mListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Both keys are written before super so they are in the bundle onCreate receives on
    // recreation; a null path is stored as null, and restoring then leaves photoFile unset.
    savedInstanceState.putBoolean("cameraStarted",cameraStarted);
    savedInstanceState.putString("currentPath",mCurrentPhotoPath);
    super.onSaveInstanceState(savedInstanceState);
  }
}
