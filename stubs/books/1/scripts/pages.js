// The reader's page-turn JavaScript asks the page for its number: the name of its folder.
var PubCoder = {
  getCurrentPageNumber: function () { return location.pathname.split('/').slice(-2)[0]; }
};
