// Called by DetailsActivity when the story is saved or removed.
function storySaveState(saved) {
    var story = document.getElementById('story');
    if (story) {
        story.setAttribute('data-saved', String(saved));
    }
}
